/*
 * A collector that appends every emitted value, in arrival order, to a list owned by the caller.
 */
package com.dralevel.deviceconfiguration.core.api

import kotlinx.coroutines.flow.FlowCollector

private class ReceiveMultipleCollector<T : Any>(
    private val list: MutableList<T>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        list.add(value)
    }
}
