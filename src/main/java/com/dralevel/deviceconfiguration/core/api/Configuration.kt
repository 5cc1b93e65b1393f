package com.dralevel.deviceconfiguration.core.api

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Immutable timing settings; copy() overrides one duration and keeps the other.
 */
data class Configuration(
    val discoverDelay: Duration = 1.toDuration(DurationUnit.SECONDS),
    val replyTimeout: Duration = 3.toDuration(DurationUnit.SECONDS)
)
