package com.dralevel.deviceconfiguration.core.model

import kotlinx.io.bytestring.ByteString
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each SerialName string is the type discriminator written into serialized data, so renaming one
 * stops older data from decoding.
 */
@Serializable
@SerialName("Packet")
sealed interface Packet {

    @Serializable
    @SerialName("Packet.GetConfReply")
    sealed interface GetConfReply : Packet {

        /**
         * Any new sealed subtype must be marked Serializable with its own unique SerialName, or it
         * can't be encoded as a Packet.
         */
        @Serializable
        @SerialName("Packet.GetConfReply.V3")
        class V3(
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
            val extraDataVersion: UByte,
            val dataPort: UShort,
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

    @Serializable
    @SerialName("Packet.SetConf")
    sealed interface SetConf : Packet {
        /**
         * These abstract members are not encoded themselves; only the properties of each
         * implementing class are.
         */
        val mac: MacAddress
        val controllerIp: IpV4Address
        val mask: IpV4Address
        val gateway: IpV4Address
        val serverIp: IpV4Address
        val dataPort: UShort

    }

}
