package com.dralevel.deviceconfiguration.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlin.LazyThreadSafetyMode

object IpV4AddressSerializer : KSerializer<IpV4Address> {
	override val descriptor: SerialDescriptor by lazy(LazyThreadSafetyMode.PUBLICATION) {
		PrimitiveSerialDescriptor("IpV4Address", PrimitiveKind.STRING)
	}

	override fun serialize(encoder: Encoder, value: IpV4Address) {
		encoder.encodeString(value.decodeToString())
	}

	/**
	 * Malformed text, such as the wrong number of parts or an octet over 255, surfaces as
	 * IllegalArgumentException from encodeToIpV4Address.
	 */
	override fun deserialize(decoder: Decoder): IpV4Address {
		return decoder.decodeString().encodeToIpV4Address()
	}
}
