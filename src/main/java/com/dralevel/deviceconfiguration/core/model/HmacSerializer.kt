/*
 * Serializes an Hmac by handing its bytes to ByteStringSerializer, under a descriptor that copies
 * that serializer's shape but is named Hmac.
 */
package com.dralevel.deviceconfiguration.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlin.LazyThreadSafetyMode

object HmacSerializer : KSerializer<Hmac> {
	override val descriptor: SerialDescriptor by lazy(LazyThreadSafetyMode.PUBLICATION) {
		SerialDescriptor("Hmac", ByteStringSerializer.descriptor)
	}

	override fun serialize(encoder: Encoder, value: Hmac) {
		ByteStringSerializer.serialize(encoder, value.value)
	}

	/**
	 * Decoded bytes still pass Hmac's size check, so input of any length other than 32 throws.
	 */
	override fun deserialize(decoder: Decoder): Hmac {
		return Hmac(ByteStringSerializer.deserialize(decoder))
	}
}
