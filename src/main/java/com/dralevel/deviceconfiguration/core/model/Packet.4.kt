package com.dralevel.deviceconfiguration.core.model

import kotlinx.io.bytestring.ByteString
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sealed, so kotlinx.serialization finds every subtype for polymorphic encoding without a
 * hand-written serializers module.
 */
@Serializable
@SerialName("Packet")
sealed interface Packet {

    /**
     * The SerialName strings act as the type discriminator in encoded data, so renaming one stops
     * older encoded packets from decoding.
     */
    @Serializable
    @SerialName("Packet.GetConfReply")
    sealed interface GetConfReply : Packet {
        /**
         * Nullable here although V3 overrides both as non-null, so code holding only a
         * GetConfReply must handle null.
         */
        val extraDataVersion: UByte?
        val dataPort: UShort?

        @Serializable
        @SerialName("Packet.GetConfReply.V3")
        @ConsistentCopyVisibility
        data class V3 internal constructor(
            @Serializable(with = MacAddressSerializer::class)
            val mac: MacAddress,
            @Serializable(with = IpV4AddressSerializer::class)
            val controllerIp: IpV4Address,
            @Serializable(with = IpV4AddressSerializer::class)
            val mask: IpV4Address,
            @Serializable(with = IpV4AddressSerializer::class)
            val gateway: IpV4Address,
            @Serializable(with = IpV4AddressSerializer::class)
            val serverIp: IpV4Address,
            val platformId: BranchId,
            override val extraDataVersion: UByte,
            override val dataPort: UShort,
            @Serializable(with = SerialNumberSerializer::class)
            val serialNumber: SerialNumber,
            val snmpFlagsCapabilities: SnmpFlagsCapabilities,
            @Serializable(with = HmacSerializer::class)
            val hmac: Hmac,
            @Serializable(with = SaltSerializer::class)
            val salt: Salt,
            @Serializable(with = ByteStringSerializer::class)
            val encryptedTlv: ByteString,
        ) : GetConfReply
    }

}
