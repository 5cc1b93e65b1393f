/*
 * Defines the send-and-receive contract for datagram transports; only same-package, same-module
 * types may implement it.
 */
package com.dralevel.deviceconfiguration.core.channel

import com.github.michaelbull.result.Result
import io.ktor.network.sockets.Datagram
import kotlinx.coroutines.flow.Flow

sealed interface AbstractDatagramChannel {
    suspend fun send(datagram: Datagram): Result<Unit, Throwable>

    fun receiveAsFlow(): Flow<Datagram>
}
