/*
 * Converts MAC addresses between colon-separated uppercase hex text and raw six-byte binary on
 * kotlinx-io streams.
 */
package com.dralevel.deviceconfiguration.core.model

import kotlin.text.HexFormat
import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.bytestring.hexToByteString
import kotlinx.io.bytestring.toHexString
import kotlinx.io.readByteString
import kotlinx.io.write

internal const val MAC_ADDRESS_SIZE = 6

private val format = HexFormat {
    bytes.byteSeparator = ":"
    upperCase = true
}

public fun String.encodeToMacAddress(): MacAddress {
    // Text with the wrong byte count parses, but then fails MacAddress's six-byte check.
    return MacAddress(hexToByteString(format = format))
}

public fun MacAddress.decodeToString(): String {
    return value.toHexString(format = format)
}

public fun Source.readMacAddress(): MacAddress {
    // Consumes exactly six bytes, and throws if the source holds fewer.
    return MacAddress(value = readByteString(byteCount = MAC_ADDRESS_SIZE))
}

public fun Sink.writeMacAddress(value: MacAddress) {
    write(value.value)
}
