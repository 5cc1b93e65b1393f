/*
 * Wraps a byte string that must be exactly HMAC_SIZE (32) bytes; any other length throws
 * IllegalArgumentException on construction.
 */
package com.dralevel.deviceconfiguration.core.model

import kotlin.jvm.JvmInline
import kotlinx.io.bytestring.ByteString
import kotlinx.serialization.Serializable

@JvmInline
@Serializable(with = HmacSerializer::class)
value class Hmac(val value: ByteString) {

	init {
		require(value.size == HMAC_SIZE)
	}
}
