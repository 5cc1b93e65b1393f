/*
 * Fixes the binary wire format byte by byte. Packets written with writePacket are compared with
 * buffers built field by field. Replies are parsed back from hand-built bytes with
 * readGetConfReply and readSetConfReply. The type bytes used are: GetConf 2, SetConf 4/10/13,
 * GetConfReply 3/9/12 and SetConfReply 5/11. Multi-byte numbers are little-endian. The TLV lists,
 * branch codes and SNMP flag words are tested on their own, including how unknown, malformed and
 * oversized input is handled.
 */
package com.dralevel.deviceconfiguration.core.model

import kotlinx.io.Buffer
import kotlinx.io.bytestring.ByteString
import kotlinx.io.readByteArray
import kotlinx.io.readShortLe
import kotlinx.io.readUShortLe
import kotlinx.io.writeIntLe
import kotlinx.io.writeShortLe
import kotlinx.io.writeUShortLe
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class WireFormatTest {
    private val mac = "00:1A:2B:3C:4D:5E".encodeToMacAddress()
    private val ip = "192.168.1.10".encodeToIpV4Address()
    private val mask = "255.255.255.0".encodeToIpV4Address()
    private val gateway = "192.168.1.1".encodeToIpV4Address()
    private val server = "192.168.1.2".encodeToIpV4Address()
    /**
     * Holds one record of each TLV kind. Comparing whole lists checks that their order is kept.
     */
    private val tlv = listOf(
        TlvRecord.SnmpUserName("user"),
        TlvRecord.SnmpAuthPassword("auth"),
        TlvRecord.SnmpPrivPassword("priv"),
        TlvRecord.SnmpTrapAddress(server),
        TlvRecord.SnmpFlags(staticDnsServers = true, snmpTraps = false, snmp = true, serverIpFromDhcp = false, dhcp = true),
        TlvRecord.SerialNumber(SerialNumber(ByteString(1, 2, 3, 4))),
        TlvRecord.HostName("controller"),
        TlvRecord.VendorClass("vendor"),
        TlvRecord.UserClass("user class"),
        TlvRecord.DnsServer(listOf(gateway, server)),
        TlvRecord.ServerDomainName("example.test"),
        TlvRecord.EthPorts(port0Disabled = false, port1Disabled = true),
    )

    /**
     * Writes the common header: type byte, 6-byte MAC and four 4-byte IPs, 23 bytes in all.
     */
    private fun Buffer.writeAddresses(type: Int) = apply {
        writeByte(type.toByte())
        writeMacAddress(mac)
        listOf(ip, mask, gateway, server).forEach { writeIpV4Address(it) }
    }

    private fun Packet.toBytes() = Buffer().apply { writePacket(this@toBytes) }

    @Test
    fun `GetConf and SetConf V1 V2 V3 are written in wire order`() {
        // GetConf is the single type byte 2, with no body.
        assertContentEquals(byteArrayOf(2), Packet.GetConf.toBytes().readByteArray())

        val current = "old".toPassword()
        val new = "new".toPassword()
        val v1 = Packet.SetConf.V1(mac, ip, mask, gateway, server, current, new, dataPort = 4000u)
        // SetConf.V1 is the header with type 4, current password, new password and the data port.
        assertContentEquals(
            Buffer().writeAddresses(4).apply {
                writePassword(current)
                writePassword(new)
                writeUShortLe(4000u)
            }.readByteArray(),
            v1.toBytes().readByteArray(),
        )

        val v2 = Packet.SetConf.V2(mac, ip, mask, gateway, server, current, new, 4000u, tlv)
        val v2Bytes = v2.toBytes()
        assertEquals(10, v2Bytes.readByte())
        // Skips the MAC (6), the four IPs (16) and two passwords of 16 bytes each (32) to reach
        // the data port.
        v2Bytes.skip(6L + 16 + 32)
        assertEquals(4000u, v2Bytes.readUShortLe())
        assertEquals(tlv, v2Bytes.readTlvRecordList())

        val hmac = Hmac(ByteString(ByteArray(32) { it.toByte() }))
        val salt = Salt(ByteString(ByteArray(8) { 7 }))
        val v3 = Packet.SetConf.V3(mac, ip, mask, gateway, server, 4000u, hmac, salt, ByteString(9, 8, 7))
        // SetConf.V3 is the header with type 13, data port, the 32-byte HMAC, the 8-byte salt and
        // the encrypted bytes copied as given.
        assertContentEquals(
            Buffer().writeAddresses(13).apply {
                writeUShortLe(4000u)
                writeHmac(hmac)
                writeSalt(salt)
                write(byteArrayOf(9, 8, 7))
            }.readByteArray(),
            v3.toBytes().readByteArray(),
        )
    }

    @Test
    fun `GetConfReply V1 V2 V3 are read, the V1 tail is optional, others give null`() {
        // A V1 reply's optional tail holds a branch byte, a version byte and the data port. Branch
        // 29 decodes to R5004D_4_2.
        val v1 = Buffer().writeAddresses(3).apply {
            writeByte(29)
            writeByte(5)
            writeUShortLe(4000u)
        }.readGetConfReply()
        assertEquals(Packet.GetConfReply.V1(mac, ip, mask, gateway, server, BranchId.R5004D_4_2, 5u, 4000u), v1)

        // Without the tail, the branch, version and port come back as null rather than failing.
        val short = Buffer().writeAddresses(3).readGetConfReply()
        assertEquals(Packet.GetConfReply.V1(mac, ip, mask, gateway, server, null, null, null), short)

        val v2 = Buffer().writeAddresses(9).apply {
            writeByte(1)
            writeByte(2)
            writeUShortLe(4001u)
            // 0x0D is binary 1101. The expected flags below show that these bits decode to dhcp,
            // snmp and snmpTraps, with the other two flags false.
            writeIntLe(0x0D)
            writeTlvRecordList(tlv)
        }.readGetConfReply()
        val flags = SnmpFlagsCapabilities(staticDnsServers = false, snmpTraps = true, snmp = true, serverIpFromDhcp = false, dhcp = true)
        assertEquals(Packet.GetConfReply.V2(mac, ip, mask, gateway, server, BranchId.R500_3_0, 2u, 4001u, flags, tlv), v2)

        // A V3 reply has branch 0, version 3, port, a 4-byte serial, flags, a 32-byte HMAC, an
        // 8-byte salt, and then all remaining bytes as encryptedTlv.
        val v3 = Buffer().writeAddresses(12).apply {
            writeByte(0)
            writeByte(3)
            writeUShortLe(4002u)
            write(byteArrayOf(0x0A, 0xFF.toByte(), 0, 1))
            writeIntLe(0)
            write(ByteArray(32) { 1 })
            write(ByteArray(8) { 2 })
            write(byteArrayOf(5, 6, 7))
        }.readGetConfReply() as Packet.GetConfReply.V3
        // The serial bytes decode to uppercase hex text.
        assertEquals("0AFF0001", v3.serialNumber.value.decodeToString())
        assertEquals(4002.toUShort(), v3.dataPort)
        assertEquals(ByteString(5, 6, 7), v3.encryptedTlv)

        // An unknown type, an empty buffer and a SetConfReply type byte (5) all give null rather
        // than an exception.
        assertNull(Buffer().writeAddresses(99).readGetConfReply())
        assertNull(Buffer().readGetConfReply())
        assertNull(Buffer().apply { writeByte(5) }.readGetConfReply())
    }

    @Test
    fun `SetConfReply statuses are numbered per version and V2 carries its errors`() {
        // Writes each argument as a little-endian short.
        fun reply(vararg shorts: Int) = Buffer().apply { shorts.forEach { writeShortLe(it.toShort()) } }

        // V1 SetConfReply (type 5): status 0 is OK, 1 is WRONG_PASSWORD, and an unmapped code such
        // as 3 becomes UNKNOWN.
        assertEquals(SetConfStatus.V1.OK, Buffer().apply { writeByte(5); transferFrom(reply(0)) }.readSetConfReply()?.result)
        assertEquals(SetConfStatus.V1.WRONG_PASSWORD, Buffer().apply { writeByte(5); transferFrom(reply(1)) }.readSetConfReply()?.result)
        assertEquals(SetConfStatus.V1.UNKNOWN, Buffer().apply { writeByte(5); transferFrom(reply(3)) }.readSetConfReply()?.result)

        // V2 (type 11): status 1 is BUSY, followed by an error count of 2 and then two pairs of
        // shorts, which become Error(7, 8) and Error(9, 10).
        val busy = Buffer().apply { writeByte(11); transferFrom(reply(1, 2, 7, 8, 9, 10)) }.readSetConfReply()
        assertEquals(Packet.SetConfReply.V2(SetConfStatus.V2.BUSY, listOf(Error(7u, 8u), Error(9u, 10u))), busy)
        assertEquals(SetConfStatus.V2.WRONG_PASSWORD, Buffer().apply { writeByte(11); transferFrom(reply(3, 0)) }.readSetConfReply()?.result)
        // In V2, 0x11 is SNMP_USERNAME_TOO_BIG, 3 is WRONG_PASSWORD and the unmapped 4 is UNKNOWN.
        assertEquals(SetConfStatus.V2.SNMP_USERNAME_TOO_BIG, Buffer().apply { writeByte(11); transferFrom(reply(0x11, 0)) }.readSetConfReply()?.result)
        assertEquals(SetConfStatus.V2.UNKNOWN, Buffer().apply { writeByte(11); transferFrom(reply(4, 0)) }.readSetConfReply()?.result)

        // A GetConfReply type byte and an empty buffer both give null.
        assertNull(Buffer().apply { writeByte(3) }.readSetConfReply())
        assertNull(Buffer().readSetConfReply())
    }

    @Test
    fun `TLV records round-trip, unknown types are skipped, bad lengths and long DNS lists are rejected`() {
        // An unknown record (type 99, length 3, three value bytes) placed between known records is
        // skipped, and the rest still parse in order.
        val buffer = Buffer().apply {
            writeTlvRecordList(tlv.take(2))
            writeShortLe(99)
            writeShortLe(3)
            write(byteArrayOf(1, 2, 3))
            writeTlvRecordList(tlv.drop(2))
        }
        assertEquals(tlv, buffer.readTlvRecordList())

        // Three DNS servers give type 15 and length 12 (3 × 4). The length counts only the value
        // bytes, not the 4-byte type and length header.
        val dns = Buffer().apply { writeTlvRecordList(listOf(TlvRecord.DnsServer(listOf(ip, mask, gateway)))) }
        assertEquals(15, dns.readShortLe())
        assertEquals(12, dns.readShortLe())

        // A type-9 record with a 2-byte value is refused with IllegalArgumentException rather than
        // skipped.
        val badFlags = Buffer().apply {
            writeShortLe(9)
            writeShortLe(2)
            write(byteArrayOf(1, 1))
        }
        assertFailsWith<IllegalArgumentException> { badFlags.readTlvRecordList() }
        // The size limit is enforced when the record is constructed: five servers are refused,
        // while three are accepted above.
        assertFailsWith<IllegalArgumentException> { TlvRecord.DnsServer(List(5) { ip }) }
    }

    @Test
    fun `branch codes and SNMP capability flags are decoded`() {
        // Each branch code is a single byte. Unmapped codes (66, 116) and 0x80 decode to UNKNOWN.
        val branches = Buffer().apply { write(byteArrayOf(0, 29, 30, 41, 43, 66, 115, 116, 0x80.toByte())) }
        assertEquals(
            listOf(
                BranchId.TEST_3_0, BranchId.R5004D_4_2, BranchId.E5004D_4_2, BranchId.E100_1_0_1, BranchId.E100_1_0_2,
                BranchId.UNKNOWN, BranchId.E4PRO_R30, BranchId.UNKNOWN, BranchId.UNKNOWN,
            ),
            List(9) { branches.readBranchId() },
        )

        // The flag word 0x112 sets bits 1, 4 and 8. The result has only staticDnsServers and
        // serverIpFromDhcp true.
        val flags = Buffer().apply { writeIntLe(0x12 or 0x100) }.readSnmpFlagsCapabilities()
        assertEquals(SnmpFlagsCapabilities(staticDnsServers = true, snmpTraps = false, snmp = false, serverIpFromDhcp = true, dhcp = false), flags)
    }
}
