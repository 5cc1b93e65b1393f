/*
 * Maps each datagram to its packet Source and drops the sender address. Downstream gets that same
 * Source object, so reading it consumes the packet.
 */
package com.dralevel.deviceconfiguration.core.api

import io.ktor.network.sockets.Datagram
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.io.Source

internal class ReceiveSinglePacketMapCollector(
    private val downstream: FlowCollector<Source>
) : FlowCollector<Datagram> {
    override suspend fun emit(value: Datagram) {
        downstream.emit(value.packet)
    }
}
