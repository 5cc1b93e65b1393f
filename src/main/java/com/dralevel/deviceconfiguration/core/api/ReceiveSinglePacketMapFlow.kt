/*
 * Turns a datagram flow into a flow of packet Sources by collecting the upstream through the
 * mapping collector. Each collect call collects the upstream again.
 */
package com.dralevel.deviceconfiguration.core.api

import io.ktor.network.sockets.Datagram
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.io.Source

internal class ReceiveSinglePacketMapFlow(
    private val upstream: Flow<Datagram>
) : Flow<Source> {
    override suspend fun collect(collector: FlowCollector<Source>) {
        upstream.collect(ReceiveSinglePacketMapCollector(collector))
    }
}
