/*
 * Applies the address filter lazily. Each collect call collects the upstream again, wrapping the
 * caller's collector in a new address-filtering collector, so nothing is received until collection
 * starts.
 */
package com.dralevel.deviceconfiguration.core.api

import io.ktor.network.sockets.Datagram
import io.ktor.network.sockets.SocketAddress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ReceiveSingleAddressFilterFlow(
    private val upstream: Flow<Datagram>,
    private val filter: (SocketAddress) -> Boolean
) : Flow<Datagram> {
    override suspend fun collect(collector: FlowCollector<Datagram>) {
        upstream.collect(ReceiveSingleAddressFilterCollector(collector, filter))
    }
}
