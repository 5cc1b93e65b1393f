package com.dralevel.deviceconfiguration.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sealed, so kotlinx.serialization can encode and decode every subtype polymorphically without
 * registering a serializers module.
 */
@Serializable
@SerialName("Packet")
sealed interface Packet {

    /**
     * The SerialName strings are written as type discriminators, so renaming one stops previously
     * encoded packets from decoding.
     */
    @Serializable
    @SerialName("Packet.SetConf")
    sealed interface SetConf : Packet {
        // SetConf variant carrying a MAC address, network addresses, current and new passwords,
        // a data port and a list of TLV records.
        @Serializable
        @SerialName("Packet.SetConf.V2")
        data class V2(
            override val mac: MacAddress,
            override val controllerIp: IpV4Address,
            override val mask: IpV4Address,
            override val gateway: IpV4Address,
            override val serverIp: IpV4Address,
            val currentPassword: Password,
            val newPassword: Password,
            override val dataPort: UShort,
            val tlv: List<TlvRecord>
        ) : SetConf
    }
}
