package com.dralevel.deviceconfiguration.core.api

import io.ktor.network.sockets.Datagram

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.io.Source

/**
 * Collects upstream [Datagram]s and emits their packets to [downstream]
 */
internal class PacketCollector(
    private val downstream: FlowCollector<Source>
) : FlowCollector<Datagram> {

    override suspend fun emit(value: Datagram) {
        // Emits the datagram's own packet source, so reading it downstream consumes its bytes.
        downstream.emit(value.packet)
    }
}
