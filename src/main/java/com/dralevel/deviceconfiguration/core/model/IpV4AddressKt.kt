/*
 * Converts IPv4 addresses between dotted-decimal text, the 4-byte IpV4Address and raw bytes in a
 * stream.
 */
package com.dralevel.deviceconfiguration.core.model

import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.bytestring.ByteString
import kotlinx.io.readByteString
import kotlinx.io.write

const val IP_V4_ADDRESS_SIZE = 4

fun String.encodeToIpV4Address(): IpV4Address {
	val octets = split(".")
	require(octets.size == IP_V4_ADDRESS_SIZE) { "Invalid IP v4 address ($this)" }
	// Each octet must parse as 0–255; "256" or an empty part yields null and throws.
	return IpV4Address(
		value = ByteString(
			octets[0].toUByteOrNull() ?: throw IllegalArgumentException("Invalid IP v4 address ($this)"),
			octets[1].toUByteOrNull() ?: throw IllegalArgumentException("Invalid IP v4 address ($this)"),
			octets[2].toUByteOrNull() ?: throw IllegalArgumentException("Invalid IP v4 address ($this)"),
			octets[3].toUByteOrNull() ?: throw IllegalArgumentException("Invalid IP v4 address ($this)"),
		)
	)
}

fun IpV4Address.decodeToString(): String {
	// Bytes are signed, so toUByte maps, for example, -1 back to 255 before printing.
	return "${value[0].toUByte()}.${value[1].toUByte()}.${value[2].toUByte()}.${value[3].toUByte()}"
}

fun Source.readIpV4Address(): IpV4Address = IpV4Address(readByteString(IP_V4_ADDRESS_SIZE))
fun Sink.writeIpV4Address(address: IpV4Address) = write(address.value)
