/*
 * Serializes a SerialNumber as an uppercase hex string with the helpers from SerialNumber.kt, and
 * parses that string back.
 */
package com.dralevel.deviceconfiguration.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object SerialNumberSerializer : KSerializer<SerialNumber> {
    override val descriptor: SerialDescriptor by lazy(LazyThreadSafetyMode.PUBLICATION) {
        PrimitiveSerialDescriptor("SerialNumber", PrimitiveKind.STRING)
    }

    override fun serialize(encoder: Encoder, value: SerialNumber) =
        encoder.encodeString(value.value.decodeToString())

    /**
     * Throws when the text is not hex or does not give exactly 4 bytes.
     */
    override fun deserialize(decoder: Decoder): SerialNumber = decoder.decodeString().encodeToSerialNumber()
}
