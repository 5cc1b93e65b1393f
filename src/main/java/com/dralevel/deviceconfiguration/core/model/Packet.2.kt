package com.dralevel.deviceconfiguration.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName values act as type discriminators; renaming one breaks decoding of already serialized
 * packets.
 */
@Serializable
@SerialName("Packet")
sealed interface Packet {

    @Serializable
    @SerialName("Packet.GetConfReply")
    sealed interface GetConfReply : Packet {
        /**
         * ConsistentCopyVisibility makes copy() as internal as the constructor, so code outside
         * this module cannot build or copy instances directly.
         */
        @Serializable
        @SerialName("Packet.GetConfReply.V2")
        @ConsistentCopyVisibility
        data class V2 internal constructor(
            override val mac: MacAddress,
            override val controllerIp: IpV4Address,
            override val mask: IpV4Address,
            override val gateway: IpV4Address,
            override val serverIp: IpV4Address,
            override val platformId: BranchId,
            override val extraDataVersion: UByte,
            override val dataPort: UShort,
            val snmpFlagsCapabilities: SnmpFlagsCapabilities,
            val tlv: List<TlvRecord>,
        ) : GetConfReply
    }
}
