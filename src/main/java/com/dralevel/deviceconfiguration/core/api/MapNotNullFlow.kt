/*
 * A Flow that applies a nullable transform to each upstream Source and emits only the non-null
 * results, through MapNotNullCollector.
 */
package com.dralevel.deviceconfiguration.core.api

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.io.Source

private class MapNotNullFlow<R : Any>(
    private val upstream: Flow<Source>,
    private val transform: (Source) -> R?
) : Flow<R> {

    override suspend fun collect(collector: FlowCollector<R>) {
        // Nothing runs until collect is called, and each call collects upstream again.
        upstream.collect(MapNotNullCollector(collector, transform))
    }
}
