package com.dralevel.deviceconfiguration.core.api

import kotlinx.coroutines.flow.FlowCollector

internal class ReceiveSinglePredicateFilterCollector(
    private val downstream: FlowCollector<Any?>,
    private val predicate: (Any?) -> Boolean
) : FlowCollector<Any?> {
    /**
     * A false result skips the value; a throwing predicate aborts the whole collection.
     */
    override suspend fun emit(value: Any?) {
        if (predicate(value)) {
            downstream.emit(value)
        }
    }
}
