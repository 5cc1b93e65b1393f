/*
 * Wraps a ktor UDP socket with broadcast enabled, reporting send and bind failures as Result
 * values and exposing incoming datagrams as a Flow. bind must succeed first, since send and
 * receiveAsFlow throw IllegalStateException while no socket is held; close releases it so a later
 * bind can open a new one.
 */
package com.dralevel.deviceconfiguration.core.channel

import com.github.michaelbull.result.Result
import com.github.michaelbull.result.runCatching
import com.github.michaelbull.result.throwIf
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.BoundDatagramSocket
import io.ktor.network.sockets.Datagram
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.aSocket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

class DatagramChannel(private val selector: SelectorManager) : AbstractDatagramChannel, AutoCloseable {
    private var socket: BoundDatagramSocket? = null

    val localAddress: InetSocketAddress?
        get() = socket?.localAddress as? InetSocketAddress

    suspend fun bind(address: InetSocketAddress): Result<Unit, Throwable> {
        // Cancellation is rethrown so coroutine cancellation still propagates; other bind errors
        // become an Err.
        return runCatching {
            socket = aSocket(selector).udp().bind(address) { broadcast = true }
        }.throwIf { it is CancellationException }
    }

    override suspend fun send(datagram: Datagram): Result<Unit, Throwable> {
        // A local copy is needed because the mutable property cannot be smart-cast to non-null.
        val socket = checkNotNull(socket) { "Channel is not bound" }
        return runCatching {
            socket.outgoing.send(datagram)
        }.throwIf { it is CancellationException }
    }

    override fun receiveAsFlow(): Flow<Datagram> {
        // Collectors of this flow all draw from the same incoming channel, so each datagram goes
        // to only one collector.
        return checkNotNull(socket) { "Channel is not bound" }.incoming.receiveAsFlow()
    }

    override fun close() {
        socket?.close()
        socket = null
    }
}
