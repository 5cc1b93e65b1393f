package com.dralevel.deviceconfiguration.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("Packet")
sealed interface Packet {
    /** GetConf reply */
    @Serializable
    @SerialName("Packet.GetConfReply")
    sealed interface GetConfReply : Packet {
        // Carries the device's network settings and its optional platform, data version and data port values.
        @Serializable
        @SerialName("Packet.GetConfReply.V1")
        data class V1 internal constructor(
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
            override val platformId: BranchId?,
            override val extraDataVersion: UByte?,
            override val dataPort: UShort?,
        ) : GetConfReply
    }
}
