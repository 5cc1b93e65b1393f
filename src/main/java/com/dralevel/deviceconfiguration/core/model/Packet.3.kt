package com.dralevel.deviceconfiguration.core.model

import kotlinx.io.bytestring.ByteString
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName strings are the polymorphic type names kotlinx.serialization writes and reads, so
 * renaming one breaks decoding of stored data. Being sealed, a new subtype makes exhaustive `when`
 * checks fail to compile until handled. GetConfReply.V3 carries its TLV part as raw bytes with
 * hmac and salt, unlike V2's parsed list.
 */
@Serializable
@SerialName("Packet")
sealed interface Packet {

  // region Packet.GetConfReply

  @Serializable
  @SerialName("Packet.GetConfReply")
  sealed interface GetConfReply : Packet {

    /** Reply to the configuration request, packet version 2. */
    @Serializable
    @SerialName("Packet.GetConfReply.V2")
    data class V2(
      override val mac: MacAddress,
      override val controllerIp: IpV4Address,
      override val mask: IpV4Address,
      override val gateway: IpV4Address,
      override val serverIp: IpV4Address,
      override val platformId: BranchId,
      val extraDataVersion: UByte,
      val dataPort: UShort,
      val snmpFlagsCapabilities: SnmpFlagsCapabilities,
      val tlv: List<Tlv>,
    ) : GetConfReply

    /** Reply to the configuration request, packet version 3. */
    @Serializable
    @SerialName("Packet.GetConfReply.V3")
    data class V3(
      override val mac: MacAddress,
      override val controllerIp: IpV4Address,
      override val mask: IpV4Address,
      override val gateway: IpV4Address,
      override val serverIp: IpV4Address,
      override val platformId: BranchId,
      val extraDataVersion: UByte,
      val dataPort: UShort,
      /** Device serial number. */
      val serialNumber: SerialNumber,
      val snmpFlagsCapabilities: SnmpFlagsCapabilities,
      val hmac: Hmac,
      val salt: Salt,
      @Serializable(with = ByteStringSerializer::class)
      /**
       * Packet encrypted TLV part
       */
      val encryptedTlv: ByteString,
    ) : GetConfReply
  }

  // endregion

}
