package com.dralevel.deviceconfiguration.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The internal constructor and ConsistentCopyVisibility keep copy() internal too, so only this
 * module creates instances; SerialName fixes the serialized name.
 */
@Serializable
@SerialName("DecryptedGetConfReplyV3")
@ConsistentCopyVisibility
data class DecryptedGetConfReplyV3 internal constructor(
    val mac: MacAddress,
    val controllerIp: IpV4Address,
    val mask: IpV4Address,
    val gateway: IpV4Address,
    val serverIp: IpV4Address,
    val platformId: BranchId,
    val extraDataVersion: UByte,
    val dataPort: UShort,
    val serialNumber: SerialNumber,
    val snmpFlagsCapabilities: SnmpFlagsCapabilities,
    val tlv: List<TlvRecord>,
)
