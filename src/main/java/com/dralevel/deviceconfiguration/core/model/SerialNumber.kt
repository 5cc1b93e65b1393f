/*
 * Models a 4-byte serial number that is read and written as raw bytes and shown as uppercase hex.
 * toString and SerialNumberSerializer both use the same-package hex decodeToString, so the text is
 * 8 hex digits.
 */
package com.dralevel.deviceconfiguration.core.model

import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.bytestring.ByteString
import kotlinx.io.bytestring.hexToByteString
import kotlinx.io.bytestring.toHexString
import kotlinx.io.readByteString
import kotlinx.io.write
import kotlinx.serialization.Serializable

private const val SERIAL_NUMBER_SIZE = 4

private val format = HexFormat { upperCase = true }

@Serializable(with = SerialNumberSerializer::class)
@JvmInline
value class SerialNumber(val value: ByteString) {
    init {
        require(value.size == SERIAL_NUMBER_SIZE)
    }

    override fun toString(): String = "SerialNumber(value=${value.decodeToString()})"
}

/**
 * "0A1B2C3D" parses to 4 bytes, while 6 hex digits give 3 bytes and fail the size check in the
 * constructor.
 */
internal fun String.encodeToSerialNumber() = SerialNumber(hexToByteString(format))
internal fun ByteString.decodeToString(): String = toHexString(format)
internal fun Source.readSerialNumber() = SerialNumber(readByteString(SERIAL_NUMBER_SIZE))
internal fun Sink.writeSerialNumber(value: SerialNumber) = write(value.value)
