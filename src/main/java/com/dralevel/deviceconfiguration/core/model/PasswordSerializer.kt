/*
 * Turns a Password into a plain string by decoding its bytes as UTF-8, and turns a string back
 * through toPassword, which restores the padding.
 */
package com.dralevel.deviceconfiguration.core.model

import kotlinx.io.bytestring.decodeToString
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object PasswordSerializer : KSerializer<Password> {
    override val descriptor: SerialDescriptor by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // Formats treat the password as text, not as bytes.
        PrimitiveSerialDescriptor("Password", PrimitiveKind.STRING)
    }

    /**
     * The zero padding after the text is dropped, so deserialize pads the same text back.
     */
    override fun serialize(encoder: Encoder, value: Password) =
        encoder.encodeString(value.value.decodeToString().trimEnd('\u0000'))

    /**
     * Fails through toPassword's require when the text is 16 or more UTF-8 bytes, instead of
     * truncating it.
     */
    override fun deserialize(decoder: Decoder): Password = decoder.decodeString().toPassword()
}
