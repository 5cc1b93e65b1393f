package com.dralevel.deviceconfiguration.core.api

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Untyped variant: predicate sees every value, null included, and alone decides what passes.
 */
internal class ReceiveSinglePredicateFilterFlow(
    private val upstream: Flow<Any?>,
    private val predicate: (Any?) -> Boolean
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        upstream.collect(ReceiveSinglePredicateFilterCollector(collector, predicate))
    }
}
