/*
 * Maps a ByteString to and from a hex text string, so serialized formats carry the bytes as one
 * plain string value.
 */
package com.dralevel.deviceconfiguration.core.model

import kotlinx.io.bytestring.ByteString
import kotlinx.io.bytestring.hexToByteString
import kotlinx.io.bytestring.toHexString
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ByteStringSerializer : KSerializer<ByteString> {
    /**
     * Malformed hex text makes decoding fail with an exception.
     */
    override fun deserialize(decoder: Decoder): ByteString =
        decoder.decodeString().hexToByteString()

    /**
     * Declared as a primitive STRING kind, matching the encodeString and decodeString calls.
     */
    override val descriptor: SerialDescriptor
        get() = PrimitiveSerialDescriptor("ByteString", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: ByteString) =
        encoder.encodeString(value.toHexString())
}
