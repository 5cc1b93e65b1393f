/*
 * Wraps a downstream collector so that each incoming Source is transformed and only non-null
 * results are forwarded.
 */
package com.dralevel.deviceconfiguration.core.api

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.io.Source

internal class MapNotNullCollector<R : Any>(
    private val downstream: FlowCollector<R>,
    private val transform: (Source) -> R?
) : FlowCollector<Source> {

    override suspend fun emit(value: Source) {
        // Null results are dropped without any signal.
        transform(value)?.let {
            downstream.emit(it)
        }
    }
}
