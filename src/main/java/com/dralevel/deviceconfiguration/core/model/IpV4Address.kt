/*
 * Wraps an IPv4 address as exactly 4 bytes; the init check rejects any other length with a message
 * giving the actual size.
 */
package com.dralevel.deviceconfiguration.core.model

import kotlin.jvm.JvmInline
import kotlinx.io.bytestring.ByteString
import kotlinx.serialization.Serializable

@JvmInline
@Serializable(with = IpV4AddressSerializer::class)
value class IpV4Address(val value: ByteString) {

	init {
		require(value.size == IP_V4_ADDRESS_SIZE) {
			"Invalid IP v4 address size (${value.size} instead of $IP_V4_ADDRESS_SIZE)"
		}
	}
}
