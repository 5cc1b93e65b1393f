/*
 * A Flow that re-emits upstream datagrams but skips any whose packet is already exhausted, leaving
 * that check to NonEmptyDatagramCollector.
 */
package com.dralevel.deviceconfiguration.core.api

import io.ktor.network.sockets.Datagram

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * [Flow] of non-empty [Datagram]s
 *
 * @param upstream Datagram flow upstream
 */
private class NonEmptyDatagramFlow(
    private val upstream: Flow<Datagram>
) : Flow<Datagram> {

    override suspend fun collect(collector: FlowCollector<Datagram>) {
        // Upstream is collected again for each collect call.
        upstream.collect(NonEmptyDatagramCollector(collector))
    }
}
