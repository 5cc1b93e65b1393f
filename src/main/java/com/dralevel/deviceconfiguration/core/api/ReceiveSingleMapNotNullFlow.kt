/*
 * Flow that passes each upstream Source through transform and emits only non-null results. It does
 * this by wrapping the downstream collector in ReceiveSingleMapNotNullCollector.
 */
package com.dralevel.deviceconfiguration.core.api

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.io.Source

class ReceiveSingleMapNotNullFlow<T>(
    private val upstream: Flow<Source>,
    private val transform: (Source) -> T?,
) : Flow<T> {

    override suspend fun collect(collector: FlowCollector<T>) {
        upstream.collect(ReceiveSingleMapNotNullCollector(collector, transform))
    }
}
