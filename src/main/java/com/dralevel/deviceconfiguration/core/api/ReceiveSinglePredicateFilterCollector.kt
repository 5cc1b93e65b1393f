package com.dralevel.deviceconfiguration.core.api

import kotlinx.coroutines.flow.FlowCollector

internal class ReceiveSinglePredicateFilterCollector(
    private val downstream: FlowCollector<Any?>,
    private val callee: (Any?) -> Boolean
) : FlowCollector<Any?> {
    /**
     * A false result skips the value; a throwing callee aborts the whole collection.
     */
    override suspend fun emit(value: Any?) {
        if (callee(value)) {
            downstream.emit(value)
        }
    }
}
