package com.dralevel.deviceconfiguration.core.api

import io.ktor.network.sockets.Datagram

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits non-empty datagrams to [downstream] collector
 */
internal class NonEmptyDatagramCollector(
    private val downstream: FlowCollector<Datagram>
) : FlowCollector<Datagram> {

    override suspend fun emit(value: Datagram) {
        // An exhausted source has no bytes left to read, so the datagram is dropped and downstream
        // parsers never see an empty packet.
        if (value.packet.exhausted()) {
            // Ignore empty datagram packets
        } else {
            downstream.emit(value)
        }
    }
}
