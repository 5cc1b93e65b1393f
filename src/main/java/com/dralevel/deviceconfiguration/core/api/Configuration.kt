package com.dralevel.deviceconfiguration.core.api

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Immutable timing and address settings; copy() overrides one and keeps the others.
 * [broadcastAddress] is where both broadcast calls send.
 */
data class Configuration(
    val discoverDelay: Duration = 1.toDuration(DurationUnit.SECONDS),
    val replyTimeout: Duration = 3.toDuration(DurationUnit.SECONDS),
    val broadcastAddress: String = LOCAL_BROADCAST_ADDRESS,
)
