/*
 * Wraps exactly six address bytes, rejecting any other length at construction, and serializes as
 * colon-separated hex text.
 */
package com.dralevel.deviceconfiguration.core.model

import kotlinx.io.bytestring.ByteString
import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable(with = MacAddressSerializer::class)
value class MacAddress(
    val value: ByteString,
) {

    init {
        require(value.size == MAC_ADDRESS_SIZE) {
            "Invalid mac address size (${value.size} instead of $MAC_ADDRESS_SIZE)"
        }
    }

    /**
     * Shows the bytes as hex, for example value=0A:1B:2C:3D:4E:5F.
     */
    override fun toString(): String = "MacAddress(value=${decodeToString()})"

}
