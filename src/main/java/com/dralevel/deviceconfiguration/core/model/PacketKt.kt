/*
 * Encodes outgoing configuration requests and decodes replies on kotlinx-io streams, dispatching
 * on a leading one-byte packet type. Writers emit the type byte and then the fixed fields in
 * order. Readers consume the type byte, pick the reply version, and read the fields in wire order.
 * Multi-byte integers are little-endian. An empty source or a reply type the caller does not
 * expect yields null rather than throwing.
 */
package com.dralevel.deviceconfiguration.core.model

import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.readByteString
import kotlinx.io.readUByte
import kotlinx.io.readUShortLe
import kotlinx.io.write
import kotlinx.io.writeUShortLe

/**
 * Request codes are only written and reply codes only read; a GET_CONF request is a bare type
 * byte.
 */
private const val PACKET_TYPE_GET_CONF = 2.toByte()
private const val PACKET_TYPE_GET_CONF_REPLY_V1 = 3.toByte()
private const val PACKET_TYPE_SET_CONF_V1 = 4.toByte()
private const val PACKET_TYPE_SET_CONF_REPLY_V1 = 5.toByte()
private const val PACKET_TYPE_GET_CONF_REPLY_V2 = 9.toByte()
private const val PACKET_TYPE_SET_CONF_V2 = 10.toByte()
private const val PACKET_TYPE_SET_CONF_REPLY_V2 = 11.toByte()
private const val PACKET_TYPE_GET_CONF_REPLY_V3 = 12.toByte()
private const val PACKET_TYPE_SET_CONF_V3 = 13.toByte()

/**
 * Only GetConf and SetConf can be sent; any other Packet subtype, such as a reply, fails with
 * IllegalStateException.
 */
public fun Sink.writePacket(packet: Packet) {
    when (packet) {
        is Packet.GetConf -> writePacketGetConf()
        is Packet.SetConf -> writePacketSetConf(conf = packet)
        else -> error("Unsupported packet: $packet")
    }
}

public fun Source.readGetConfReply(): Packet.GetConfReply? {
    // The type byte is consumed even when it is unrecognised, so a null return leaves the source
    // past it.
    return when (readByteOrNull()) {
        PACKET_TYPE_GET_CONF_REPLY_V1 -> readPacketGetConfReplyV1()
        PACKET_TYPE_GET_CONF_REPLY_V2 -> readPacketGetConfReplyV2()
        PACKET_TYPE_GET_CONF_REPLY_V3 -> readPacketGetConfReplyV3()
        else -> null
    }
}

public fun Source.readSetConfReply(): Packet.SetConfReply? {
    return when (readByteOrNull()) {
        PACKET_TYPE_SET_CONF_REPLY_V1 -> readPacketSetConfReplyV1()
        PACKET_TYPE_SET_CONF_REPLY_V2 -> readPacketSetConfReplyV2()
        else -> null
    }
}

private fun Source.readByteOrNull(): Byte? = if (exhausted()) null else readByte()

private fun Sink.writePacketGetConf() {
    writeByte(byte = PACKET_TYPE_GET_CONF)
}

// The trailing fields of a V1 reply are optional and read only while data remains.
private fun Source.readPacketGetConfReplyV1() = Packet.GetConfReply.V1(
    mac = readMacAddress(),
    controllerIp = readIpV4Address(),
    mask = readIpV4Address(),
    gateway = readIpV4Address(),
    serverIp = readIpV4Address(),
    platformId = if (exhausted()) null else readBranchId(),
    extraDataVersion = if (exhausted()) null else readUByte(),
    dataPort = if (exhausted()) null else readUShortLe(),
)

/**
 * Unlike V1, every field is mandatory, and a TLV record list fills whatever data remains.
 */
private fun Source.readPacketGetConfReplyV2() = Packet.GetConfReply.V2(
    mac = readMacAddress(),
    controllerIp = readIpV4Address(),
    mask = readIpV4Address(),
    gateway = readIpV4Address(),
    serverIp = readIpV4Address(),
    platformId = readBranchId(),
    extraDataVersion = readUByte(),
    dataPort = readUShortLe(),
    snmpFlagsCapabilities = readSnmpFlagsCapabilities(),
    tlv = readTlvRecordList()
)

/**
 * V3 adds a serial number, HMAC and salt; the remaining bytes are kept raw as encryptedTlv, not
 * parsed as records.
 */
private fun Source.readPacketGetConfReplyV3() = Packet.GetConfReply.V3(
    mac = readMacAddress(),
    controllerIp = readIpV4Address(),
    mask = readIpV4Address(),
    gateway = readIpV4Address(),
    serverIp = readIpV4Address(),
    platformId = readBranchId(),
    extraDataVersion = readUByte(),
    dataPort = readUShortLe(),
    serialNumber = readSerialNumber(),
    snmpFlagsCapabilities = readSnmpFlagsCapabilities(),
    hmac = readHmac(),
    salt = readSalt(),
    encryptedTlv = readByteString()
)

public fun Source.readTlvRecordList(): List<TlvRecord> = buildList {
    // The loop runs until the source is empty, and records for which readTlvRecord returns null
    // are dropped, so the list can be shorter than the number of records read.
    while (!exhausted()) {
        readTlvRecord()?.let(::add)
    }
}

/**
 * This when is exhaustive over the SetConf variants, so a new variant will not compile here until
 * it is handled.
 */
private fun Sink.writePacketSetConf(conf: Packet.SetConf): Sink {
    return when (conf) {
        is Packet.SetConf.V1 -> writePacketSetConfV1(value = conf)
        is Packet.SetConf.V2 -> writePacketSetConfV2(value = conf)
        is Packet.SetConf.V3 -> writePacketSetConfV3(value = conf)
    }
}

/**
 * The order of these writes defines the wire layout, so they cannot be reordered.
 */
private fun Sink.writePacketSetConfV1(value: Packet.SetConf.V1): Sink = apply {
    writeByte(byte = PACKET_TYPE_SET_CONF_V1)
    writeMacAddress(value = value.mac)
    writeIpV4Address(address = value.controllerIp)
    writeIpV4Address(address = value.mask)
    writeIpV4Address(address = value.gateway)
    writeIpV4Address(address = value.serverIp)
    writePassword(value = value.currentPassword)
    writePassword(value = value.newPassword)
    writeUShortLe(value.dataPort)
}

private fun Sink.writePacketSetConfV2(value: Packet.SetConf.V2): Sink = apply {
    writeByte(byte = PACKET_TYPE_SET_CONF_V2)
    writeMacAddress(value = value.mac)
    writeIpV4Address(address = value.controllerIp)
    writeIpV4Address(address = value.mask)
    writeIpV4Address(address = value.gateway)
    writeIpV4Address(address = value.serverIp)
    writePassword(value = value.currentPassword)
    writePassword(value = value.newPassword)
    writeUShortLe(value.dataPort)
    writeTlvRecordList(tlv = value.tlv)
}

/**
 * V3 carries no passwords; it writes the HMAC and salt, then the already-encrypted TLV bytes
 * verbatim.
 */
private fun Sink.writePacketSetConfV3(value: Packet.SetConf.V3): Sink = apply {
    writeByte(byte = PACKET_TYPE_SET_CONF_V3)
    writeMacAddress(value = value.mac)
    writeIpV4Address(address = value.controllerIp)
    writeIpV4Address(address = value.mask)
    writeIpV4Address(address = value.gateway)
    writeIpV4Address(address = value.serverIp)
    writeUShortLe(value.dataPort)
    writeHmac(value = value.hmac)
    writeSalt(value = value.salt)
    write(value.encryptedTlv)
}

/**
 * Records are concatenated with no count or terminator, so readers rely on the end of data to
 * stop.
 */
public fun Sink.writeTlvRecordList(tlv: List<TlvRecord>) {
    for (record in tlv) {
        writeTlvRecord(value = record)
    }
}

private fun Source.readPacketSetConfReplyV1() = Packet.SetConfReply.V1(result = readSetConfStatusV1())

private fun Source.readPacketSetConfReplyV2() = Packet.SetConfReply.V2(result = readSetConfStatusV2(), errors = readErrorsList())

/**
 * A little-endian two-byte count comes before the errors, so at most 65535 are read, and a count
 * of 0 gives an empty list.
 */
private fun Source.readErrorsList(): List<Error> = buildList {
    repeat(readUShortLe().toInt()) {
        add(element = readError())
    }
}
