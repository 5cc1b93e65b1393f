/*
 * Lets kotlinx.serialization encode a MacAddress as one string, for example "0A:1B:2C:3D:4E:5F",
 * and decode it back through the hex helpers.
 */
package com.dralevel.deviceconfiguration.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlin.LazyThreadSafetyMode

public object MacAddressSerializer : KSerializer<MacAddress> {

    /**
     * The descriptor is built lazily in PUBLICATION mode, so the initializer may run more than
     * once under a race, but all threads see one published value.
     */
    override val descriptor: SerialDescriptor by lazy(LazyThreadSafetyMode.PUBLICATION) {
        PrimitiveSerialDescriptor(serialName = "MacAddress", kind = PrimitiveKind.STRING)
    }

    override fun serialize(encoder: Encoder, value: MacAddress) {
        encoder.encodeString(value = value.decodeToString())
    }

    override fun deserialize(decoder: Decoder): MacAddress {
        return decoder.decodeString().encodeToMacAddress()
    }

}
