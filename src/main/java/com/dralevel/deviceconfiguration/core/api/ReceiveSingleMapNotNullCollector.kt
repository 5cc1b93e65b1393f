package com.dralevel.deviceconfiguration.core.api

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.io.Source

class ReceiveSingleMapNotNullCollector<T>(
    private val downstream: FlowCollector<T>,
    private val transform: (Source) -> T?,
) : FlowCollector<Source> {

    /**
     * Sources that the transform maps to null are dropped and never forwarded downstream.
     */
    override suspend fun emit(value: Source) {
        transform(value)?.let { downstream.emit(it) }
    }
}
