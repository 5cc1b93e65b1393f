/*
 * Serializes a Salt by handing its bytes to ByteStringSerializer in both directions; on decoding,
 * the Salt constructor rejects any length other than 8.
 */
package com.dralevel.deviceconfiguration.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object SaltSerializer : KSerializer<Salt> {
    override val descriptor: SerialDescriptor by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // Reuses the byte-string descriptor under the name Salt.
        SerialDescriptor("Salt", ByteStringSerializer.descriptor)
    }

    override fun serialize(encoder: Encoder, value: Salt) = ByteStringSerializer.serialize(encoder, value.value)

    override fun deserialize(decoder: Decoder): Salt = Salt(ByteStringSerializer.deserialize(decoder))
}
