package com.dralevel.deviceconfiguration.core.api

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Untyped variant: callee sees every value, null included, and alone decides what passes.
 */
internal class ReceiveSinglePredicateFilterFlow(
    private val upstream: Flow<Any?>,
    private val callee: (Any?) -> Boolean
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        upstream.collect(ReceiveSinglePredicateFilterCollector(collector, callee))
    }
}
