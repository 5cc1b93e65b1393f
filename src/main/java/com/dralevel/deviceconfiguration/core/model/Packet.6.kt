package com.dralevel.deviceconfiguration.core.model

import kotlin.UShort
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * These serial names are the type discriminators in polymorphic encoding of this sealed hierarchy,
 * so renaming one breaks decoding of data written under the old name.
 */
@SerialName("Packet")
@Serializable
sealed interface Packet {

    /**
     * Each subtype, such as V1, carries its own serial name, so decoding can tell the versions
     * apart.
     */
    @SerialName("Packet.SetConf")
    @Serializable
    sealed interface SetConf : Packet {
        // Network settings of the device together with its current and new password.
        @SerialName("Packet.SetConf.V1")
        @Serializable
        data class V1(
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
        ) : SetConf
    }

}
