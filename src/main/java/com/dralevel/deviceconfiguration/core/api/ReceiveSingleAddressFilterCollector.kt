/*
 * Forwards only datagrams whose sender address passes the filter and drops the rest silently.
 * Collection keeps going after a rejection, and an exception from the filter propagates to the
 * collector.
 */
package com.dralevel.deviceconfiguration.core.api

import io.ktor.network.sockets.Datagram
import io.ktor.network.sockets.SocketAddress
import kotlinx.coroutines.flow.FlowCollector

internal class ReceiveSingleAddressFilterCollector(
    private val downstream: FlowCollector<Datagram>,
    private val filter: (SocketAddress) -> Boolean
) : FlowCollector<Datagram> {
    override suspend fun emit(value: Datagram) {
        if (filter(value.address)) {
            downstream.emit(value)
        }
    }
}
