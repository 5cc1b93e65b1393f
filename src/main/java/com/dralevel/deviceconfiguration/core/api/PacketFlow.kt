package com.dralevel.deviceconfiguration.core.api

import io.ktor.network.sockets.Datagram

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.io.Source

/**
 * [Flow] of datagram packet [Source]s
 *
 * @param upstream Flow of Datagrams upstream
 */
private class PacketFlow(
    private val upstream: Flow<Datagram>
) : Flow<Source> {

    /**
     * Only packet sources pass downstream; each datagram's sender address is dropped here.
     */
    override suspend fun collect(collector: FlowCollector<Source>) {
        upstream.collect(PacketCollector(collector))
    }
}
