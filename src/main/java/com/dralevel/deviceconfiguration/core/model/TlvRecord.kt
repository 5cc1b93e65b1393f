/*
 * Models a fixed set of device configuration records and converts them to and from a binary
 * type-length-value stream. Each record on the wire is a little-endian 2-byte type code, a
 * little-endian 2-byte payload length, then the payload. readTlvRecord reads the header and hands
 * the payload length to a per-type reader. writeTlvRecord picks a per-type writer by subclass, and
 * each writer emits the header before its payload. Strings travel as UTF-8 bytes, and the two flag
 * records pack their booleans into one byte using bit masks.
 */
package com.dralevel.deviceconfiguration.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.readByteString
import kotlinx.io.readShortLe
import kotlinx.io.readString
import kotlinx.io.readUShortLe
import kotlinx.io.write
import kotlinx.io.writeShortLe
import kotlinx.io.bytestring.encodeToByteString

/**
 * A closed set of known TLV record types.
 */
@Serializable
@SerialName("TlvRecord")
public sealed interface TlvRecord {

    /** SNMPv3 username. */
    @Serializable
    @SerialName("TlvRecord.SnmpUserName")
    public data class SnmpUserName(val value: String) : TlvRecord

    /** SNMPv3 authentication password. */
    @Serializable
    @SerialName("TlvRecord.SnmpAuthPassword")
    public data class SnmpAuthPassword(val value: String) : TlvRecord

    /** SNMPv3 encryption (privacy) password. */
    @Serializable
    @SerialName("TlvRecord.SnmpPrivPassword")
    public data class SnmpPrivPassword(val value: String) : TlvRecord

    /** Destination IP address for SNMP traps. */
    @Serializable
    @SerialName("TlvRecord.SnmpTrapAddress")
    public data class SnmpTrapAddress(val value: IpV4Address) : TlvRecord

    /** Device serial number. */
    @Serializable
    @SerialName("TlvRecord.SerialNumber")
    public data class SerialNumber(val value: com.dralevel.deviceconfiguration.core.model.SerialNumber) : TlvRecord

    /** Host name. */
    @Serializable
    @SerialName("TlvRecord.HostName")
    public data class HostName(val value: String) : TlvRecord

    /** Vendor class identifier. */
    @Serializable
    @SerialName("TlvRecord.VendorClass")
    public data class VendorClass(val value: String) : TlvRecord

    /** User class. */
    @Serializable
    @SerialName("TlvRecord.UserClass")
    public data class UserClass(val value: String) : TlvRecord

    /** Server domain name. */
    @Serializable
    @SerialName("TlvRecord.ServerDomainName")
    public data class ServerDomainName(val value: String) : TlvRecord

    /**
     * DNS server addresses. At most 4 entries.
     */
    @Serializable
    @SerialName("TlvRecord.DnsServer")
    public data class DnsServer(val value: List<IpV4Address>) : TlvRecord {
        /**
         * Enforced at construction, so decoding a DNS record whose payload holds more than four
         * addresses also fails here with IllegalArgumentException.
         */
        init {
            require(value.size <= MAX_DNS_SERVER_COUNT) {
                "DNS server list exceeds maximum of $MAX_DNS_SERVER_COUNT servers, got ${value.size}"
            }
        }
    }

    /** SNMP, SNMP traps, DHCP and DNS flags. */
    @Serializable
    @SerialName("TlvRecord.SnmpFlags")
    public data class SnmpFlags(
        val staticDnsServers: Boolean,
        val snmpTraps: Boolean,
        val snmp: Boolean,
        val serverIpFromDhcp: Boolean,
        val dhcp: Boolean,
    ) : TlvRecord

    /** Ethernet port disable flags. */
    @Serializable
    @SerialName("TlvRecord.EthPorts")
    public data class EthPorts(
        val port0Disabled: Boolean,
        val port1Disabled: Boolean,
    ) : TlvRecord
}

/**
 * Upper bound on DnsServer entries, checked in the DnsServer init block.
 */
private const val MAX_DNS_SERVER_COUNT = 4
/**
 * Wire type codes, compared against the signed short read by readTlvRecord and written back with
 * writeShortLe by the matching writer.
 */
private const val TLV_TYPE_SNMP_USERNAME: Short = 3
private const val TLV_TYPE_SNMP_AUTH_PASSWORD: Short = 4
private const val TLV_TYPE_SNMP_PRIV_PASSWORD: Short = 5
private const val TLV_TYPE_SNMP_TRAP_ADDRESS: Short = 8
private const val TLV_TYPE_SNMP_FLAGS: Short = 9
private const val TLV_TYPE_SERIAL_NUMBER: Short = 11
private const val TLV_TYPE_HOST_NAME: Short = 12
private const val TLV_TYPE_VENDOR_CLASS: Short = 13
private const val TLV_TYPE_USER_CLASS: Short = 14
private const val TLV_TYPE_DNS_SERVER: Short = 15
private const val TLV_TYPE_SERVER_DOMAIN_NAME: Short = 16
private const val TLV_TYPE_ETH_PORTS: Short = 17

/**
 * Both flag records carry exactly one payload byte; the readers reject any other length and the
 * writers always emit this value.
 */
private const val SNMP_FLAGS_LENGTH: Short = 1
private const val ETH_PORTS_LENGTH: Short = 1

/**
 * Bit 0 of the eth-ports byte marks port 0 disabled and bit 1 marks port 1 disabled, so 0x03 means
 * both ports are disabled.
 */
private const val ETH_PORT_0_MASK: Byte = 0x01
private const val ETH_PORT_1_MASK: Byte = 0x02


/**
 * Returns null for an unknown type after consuming its payload, so a caller can keep reading at
 * the next record. For example, bytes 03 00 05 00 followed by five bytes give type 3 and length 5,
 * which is decoded as a five-byte SnmpUserName.
 */
internal fun Source.readTlvRecord(): TlvRecord? {
    val type = readShortLe()
    // The length is read as unsigned, so values from 32768 to 65535 stay positive when converted
    // to Long or Int.
    val length = readUShortLe()
    return when (type) {
        TLV_TYPE_SNMP_USERNAME -> readTlvSnmpUsername(length)
        TLV_TYPE_SNMP_AUTH_PASSWORD -> readTlvSnmpAuthPassword(length)
        TLV_TYPE_SNMP_PRIV_PASSWORD -> readTlvSnmpPrivPassword(length)
        TLV_TYPE_SNMP_TRAP_ADDRESS -> readTlvSnmpTrapAddress(length)
        TLV_TYPE_SNMP_FLAGS -> readTlvSnmpFlags(length)
        TLV_TYPE_SERIAL_NUMBER -> readTlvSerialNumber(length)
        TLV_TYPE_HOST_NAME -> readTlvHostName(length)
        TLV_TYPE_VENDOR_CLASS -> readTlvVendorClass(length)
        TLV_TYPE_USER_CLASS -> readTlvUserClass(length)
        TLV_TYPE_DNS_SERVER -> readTlvDnsServer(length)
        TLV_TYPE_SERVER_DOMAIN_NAME -> readTlvServerDomainName(length)
        TLV_TYPE_ETH_PORTS -> readTlvEthPorts(length)
        else -> {
            // Consumes exactly the payload bytes; kotlinx.io throws EOFException if the source
            // ends first.
            skip(length.toLong())
            null
        }
    }
}

/**
 * Decodes length bytes as UTF-8, and a zero length yields an empty string; the other string
 * readers below work the same way.
 */
private fun Source.readTlvSnmpUsername(length: UShort): TlvRecord.SnmpUserName {
    return TlvRecord.SnmpUserName(readString(length.toLong()))
}

private fun Source.readTlvSnmpAuthPassword(length: UShort): TlvRecord.SnmpAuthPassword {
    return TlvRecord.SnmpAuthPassword(readString(length.toLong()))
}

private fun Source.readTlvSnmpPrivPassword(length: UShort): TlvRecord.SnmpPrivPassword {
    return TlvRecord.SnmpPrivPassword(readString(length.toLong()))
}

private fun Source.readTlvSnmpTrapAddress(length: UShort): TlvRecord.SnmpTrapAddress {
    // Passes all length payload bytes to IpV4Address unchanged.
    return readByteString(length.toInt()).let {
        TlvRecord.SnmpTrapAddress(IpV4Address(it))
    }
}

private fun Source.readTlvSnmpFlags(length: UShort): TlvRecord.SnmpFlags {
    // The payload is consumed before the length check, so a record with a bad length is already
    // read from the source when IllegalArgumentException is thrown.
    val byteString = readByteString(length.toInt())
    require(length.toInt() == SNMP_FLAGS_LENGTH.toInt()) { "Unsupported length: $length" }

    // Each flag tests its own mask against the same single payload byte.
    return TlvRecord.SnmpFlags(
        byteString[0].toInt() and STATIC_DNS_SERVERS_MASK.toInt() != 0,
        byteString[0].toInt() and SNMP_TRAPS_MASK.toInt() != 0,
        byteString[0].toInt() and SNMP_MASK.toInt() != 0,
        byteString[0].toInt() and SERVER_IP_FROM_DHCP_MASK.toInt() != 0,
        byteString[0].toInt() and DHCP_MASK.toInt() != 0
    )
}

private fun Source.readTlvHostName(length: UShort): TlvRecord.HostName {
    return TlvRecord.HostName(readString(length.toLong()))
}

private fun Source.readTlvVendorClass(length: UShort): TlvRecord.VendorClass {
    return TlvRecord.VendorClass(readString(length.toLong()))
}

private fun Source.readTlvUserClass(length: UShort): TlvRecord.UserClass {
    return TlvRecord.UserClass(readString(length.toLong()))
}

// Each DNS server entry is a 4-byte IPv4 address
private fun Source.readTlvDnsServer(length: UShort) =
    buildList {
        // Integer division sets the entry count, so length 8 gives two addresses and length 12
        // gives three.
        repeat(length.toInt() / IP_V4_ADDRESS_SIZE) {
            add(readIpV4Address())
        }
    }.let(TlvRecord::DnsServer)

private fun Source.readTlvServerDomainName(length: UShort): TlvRecord.ServerDomainName {
    return TlvRecord.ServerDomainName(readString(length.toLong()))
}

/**
 * Keeps the serial number payload as raw bytes of whatever length the header states.
 */
private fun Source.readTlvSerialNumber(length: UShort): TlvRecord.SerialNumber {
    return TlvRecord.SerialNumber(
        SerialNumber(readByteString(length.toInt()))
    )
}

private fun Source.readTlvEthPorts(length: UShort): TlvRecord.EthPorts {
    // As with the SNMP flags, the byte is read before the length is validated.
    val byteString = readByteString(length.toInt())
    require(length.toInt() == ETH_PORTS_LENGTH.toInt()) { "Unsupported length: $length" }

    // A payload byte of 0x02 yields port0Disabled false and port1Disabled true.
    return TlvRecord.EthPorts(
        port0Disabled = byteString[0].toInt() and ETH_PORT_0_MASK.toInt() != 0,
        port1Disabled = byteString[0].toInt() and ETH_PORT_1_MASK.toInt() != 0
    )
}

/**
 * Writes the same layout the readers expect and returns this sink for chaining; the when is
 * exhaustive over the sealed interface, so adding a record type requires a branch here.
 */
internal fun Sink.writeTlvRecord(value: TlvRecord): Sink {
    return when (value) {
        is TlvRecord.SerialNumber -> writeTlvSerialNumber(value)
        is TlvRecord.SnmpAuthPassword -> writeTlvSnmpAuthPassword(value)
        is TlvRecord.SnmpFlags -> writeTlvSnmpFlags(value)
        is TlvRecord.SnmpPrivPassword -> writeTlvSnmpPrivPassword(value)
        is TlvRecord.SnmpTrapAddress -> writeTlvSnmpTrapAddress(value)
        is TlvRecord.SnmpUserName -> writeTlvSnmpUserName(value)
        is TlvRecord.HostName -> writeTlvHostName(value)
        is TlvRecord.VendorClass -> writeTlvVendorClass(value)
        is TlvRecord.UserClass -> writeTlvUserClass(value)
        is TlvRecord.ServerDomainName -> writeTlvServerDomainName(value)
        is TlvRecord.DnsServer -> writeTlvDnsServer(value)
        is TlvRecord.EthPorts -> writeTlvEthPorts(value)
    }
}

private fun Sink.writeTlvSerialNumber(value: TlvRecord.SerialNumber) =
    apply {
        writeShortLe(TLV_TYPE_SERIAL_NUMBER)
        // The length field is the byte count of the wrapped serial number, which writeSerialNumber
        // then writes.
        writeShortLe(value.value.value.size.toShort())
        writeSerialNumber(value.value)
    }

private fun Sink.writeTlvSnmpAuthPassword(value: TlvRecord.SnmpAuthPassword) =
    apply {
        writeShortLe(TLV_TYPE_SNMP_AUTH_PASSWORD)
        // The length is the UTF-8 byte count, not the character count, so "admin" gives 5 while a
        // two-byte character such as é adds 2.
        val byteString = value.value.encodeToByteString()
        // toShort keeps the low 16 bits, so a 40000-byte value is written as a negative short that
        // readUShortLe decodes back to 40000.
        writeShortLe(byteString.size.toShort())
        write(byteString)
    }

private fun Sink.writeTlvSnmpFlags(value: TlvRecord.SnmpFlags) = apply {
    writeShortLe(TLV_TYPE_SNMP_FLAGS)
    writeShortLe(SNMP_FLAGS_LENGTH)
    // compareTo(false) gives 1 for true and 0 for false, so each term is either its mask value or
    // zero, and the terms are summed into one byte.
    val byte = value.run {
        listOf(
            snmp.compareTo(false) * SNMP_MASK,
            snmpTraps.compareTo(false) * SNMP_TRAPS_MASK,
            dhcp.compareTo(false),
            serverIpFromDhcp.compareTo(false) * SERVER_IP_FROM_DHCP_MASK,
            staticDnsServers.compareTo(false) * STATIC_DNS_SERVERS_MASK
        ).sum().toByte()
    }

    // The single byte matches the SNMP_FLAGS_LENGTH written in the header.
    writeByte(byte)
}

private fun Sink.writeTlvSnmpPrivPassword(value: TlvRecord.SnmpPrivPassword) =
    apply {
        writeShortLe(TLV_TYPE_SNMP_PRIV_PASSWORD)
        val byteString = value.value.encodeToByteString()
        writeShortLe(byteString.size.toShort())
        write(byteString)
    }

private fun Sink.writeTlvSnmpTrapAddress(value: TlvRecord.SnmpTrapAddress) =
    apply {
        writeShortLe(TLV_TYPE_SNMP_TRAP_ADDRESS)
        // The length comes from the address's byte count, and writeIpV4Address then writes those
        // bytes.
        writeShortLe(value.value.value.size.toShort())
        writeIpV4Address(value.value)
    }

private fun Sink.writeTlvSnmpUserName(value: TlvRecord.SnmpUserName) =
    apply {
        // The same UTF-8 length-then-bytes pattern as the auth password, under the username type
        // code.
        writeShortLe(TLV_TYPE_SNMP_USERNAME)
        val byteString = value.value.encodeToByteString()
        writeShortLe(byteString.size.toShort())
        write(byteString)
    }

private fun Sink.writeTlvHostName(value: TlvRecord.HostName) =
    apply {
        // Host name, vendor class, user class and server domain name all use this same string
        // encoding and differ only in type code.
        writeShortLe(TLV_TYPE_HOST_NAME)
        val byteString = value.value.encodeToByteString()
        writeShortLe(byteString.size.toShort())
        write(byteString)
    }

private fun Sink.writeTlvVendorClass(value: TlvRecord.VendorClass) =
    apply {
        writeShortLe(TLV_TYPE_VENDOR_CLASS)
        val byteString = value.value.encodeToByteString()
        writeShortLe(byteString.size.toShort())
        write(byteString)
    }

private fun Sink.writeTlvUserClass(value: TlvRecord.UserClass) =
    apply {
        writeShortLe(TLV_TYPE_USER_CLASS)
        val byteString = value.value.encodeToByteString()
        writeShortLe(byteString.size.toShort())
        write(byteString)
    }

private fun Sink.writeTlvDnsServer(value: TlvRecord.DnsServer) =
    apply {
        writeShortLe(TLV_TYPE_DNS_SERVER)
        // Each address takes four bytes, so three servers produce a length of 12, which
        // readTlvDnsServer divides back into three entries.
        writeShortLe((value.value.size * IP_V4_ADDRESS_SIZE).toShort())
        // Addresses are written in list order, and readTlvDnsServer restores that order.
        value.value.forEach { writeIpV4Address(it) }
    }

private fun Sink.writeTlvServerDomainName(value: TlvRecord.ServerDomainName) =
    apply {
        writeShortLe(TLV_TYPE_SERVER_DOMAIN_NAME)
        val byteString = value.value.encodeToByteString()
        writeShortLe(byteString.size.toShort())
        write(byteString)
    }

private fun Sink.writeTlvEthPorts(value: TlvRecord.EthPorts) =
    apply {
        writeShortLe(TLV_TYPE_ETH_PORTS)
        writeShortLe(ETH_PORTS_LENGTH)
        // Byte.times(Int) yields Int terms; both ports disabled gives 1 + 2 = 3, written as 0x03.
        val byte = value.run {
            listOf(
                ETH_PORT_0_MASK * port0Disabled.compareTo(false),
                ETH_PORT_1_MASK * port1Disabled.compareTo(false)
            ).sum().toByte()
        }

        // Writes the one byte that readTlvEthPorts requires.
        writeByte(byte)
    }
