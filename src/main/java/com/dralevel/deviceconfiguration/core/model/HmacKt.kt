/*
 * Reads and writes an Hmac as exactly 32 raw bytes, with no length prefix or framing.
 */
package com.dralevel.deviceconfiguration.core.model

import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.readByteString
import kotlinx.io.write

internal const val HMAC_SIZE = 32

fun Source.readHmac(): Hmac = Hmac(readByteString(HMAC_SIZE))
fun Sink.writeHmac(value: Hmac) = write(value.value)
