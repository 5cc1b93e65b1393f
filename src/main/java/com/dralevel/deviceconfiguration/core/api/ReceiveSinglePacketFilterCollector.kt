/*
 * Forwards a datagram only if its packet still has bytes to read, so empty or already-consumed
 * packets never reach downstream.
 */
package com.dralevel.deviceconfiguration.core.api

import io.ktor.network.sockets.Datagram
import kotlinx.coroutines.flow.FlowCollector

internal class ReceiveSinglePacketFilterCollector(
    private val downstream: FlowCollector<Datagram>
) : FlowCollector<Datagram> {
    override suspend fun emit(value: Datagram) {
        if (!value.packet.exhausted()) {
            downstream.emit(value)
        }
    }
}
