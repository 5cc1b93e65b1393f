/*
 * Drops datagrams whose packets are exhausted. Every collect call collects the upstream again
 * through a new filtering collector, and nothing happens before that.
 */
package com.dralevel.deviceconfiguration.core.api

import io.ktor.network.sockets.Datagram
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ReceiveSinglePacketFilterFlow(
    private val upstream: Flow<Datagram>
) : Flow<Datagram> {
    override suspend fun collect(collector: FlowCollector<Datagram>) {
        upstream.collect(ReceiveSinglePacketFilterCollector(collector))
    }
}
