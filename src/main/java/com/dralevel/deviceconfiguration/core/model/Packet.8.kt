package com.dralevel.deviceconfiguration.core.model

import kotlinx.io.bytestring.ByteString
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName strings are the polymorphic type discriminators in encoded output, so renaming
 * classes is safe but changing these strings breaks decoding of existing data.
 */
@Serializable
@SerialName("Packet")
sealed interface Packet {
    @Serializable
    @SerialName("Packet.SetConf")
    sealed interface SetConf : Packet {
        /**
         * V2 carries both passwords and the TLV list as plain fields, whereas V3 holds TLV only as
         * encrypted bytes alongside an hmac and salt.
         */
        @Serializable
        @SerialName("Packet.SetConf.V2")
        data class V2(
            @Serializable(with = MacAddressSerializer::class)
            override val mac: MacAddress,
            @Serializable(with = IpV4AddressSerializer::class)
            override val controllerIp: IpV4Address,
            @Serializable(with = IpV4AddressSerializer::class)
            override val mask: IpV4Address,
            @Serializable(with = IpV4AddressSerializer::class)
            override val gateway: IpV4Address,
            @Serializable(with = IpV4AddressSerializer::class)
            override val serverIp: IpV4Address,
            @Serializable(with = PasswordSerializer::class)
            val currentPassword: Password,
            @Serializable(with = PasswordSerializer::class)
            val newPassword: Password,
            override val dataPort: UShort,
            val tlv: List<Tlv>,
        ) : SetConf
        /**
         * The constructor is internal, so code outside this module cannot build a V3 directly.
         */
        @Serializable
        @SerialName("Packet.SetConf.V3")
        data class V3 internal constructor(
            override val mac: MacAddress,
            override val controllerIp: IpV4Address,
            override val mask: IpV4Address,
            override val gateway: IpV4Address,
            override val serverIp: IpV4Address,
            override val dataPort: UShort,
            val hmac: Hmac,
            val salt: Salt,
            @Serializable(with = ByteStringSerializer::class) val encryptedTlv: ByteString,
        ) : SetConf {
            /**
             * This companion is empty so extension functions can be called as V3.name().
             */
            companion object
        }
    }
}
