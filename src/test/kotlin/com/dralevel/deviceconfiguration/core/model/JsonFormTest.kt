/*
 * Round-trips every model type through kotlinx.serialization JSON and checks the text forms chosen
 * for binary values. MACs are colon-separated uppercase hex and IPs are dotted decimal. The serial
 * number is uppercase hex and the salt is lowercase hex. Passwords are plain text and statuses are
 * enum names. Packets go through the polymorphic Packet serializer, so the subtype must survive
 * the trip as well as the fields.
 */
package com.dralevel.deviceconfiguration.core.model

import kotlinx.io.bytestring.ByteString
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class JsonFormTest {
    private val mac = "00:1A:2B:3C:4D:5E".encodeToMacAddress()
    private val ip = "10.0.0.5".encodeToIpV4Address()
    /**
     * The HMAC bytes are 0 to 31, so the field is full length with no repeats.
     */
    private val hmac = Hmac(ByteString(ByteArray(32) { it.toByte() }))
    private val salt = Salt(ByteString(ByteArray(8) { 0xAB.toByte() }))
    private val serial = SerialNumber(ByteString(0x0A, 0xFF.toByte(), 0, 1))
    private val flags = SnmpFlagsCapabilities(staticDnsServers = true, snmpTraps = false, snmp = true, serverIpFromDhcp = false, dhcp = true)
    private val tlv = listOf(TlvRecord.HostName("host"), TlvRecord.DnsServer(listOf(ip)), TlvRecord.SerialNumber(serial))

    /**
     * Fails with the JSON as the message when decoding does not give back an equal value. It
     * returns the JSON so the caller can check its text.
     */
    private fun <T> assertRoundTrip(serializer: KSerializer<T>, value: T): String {
        val json = Json.encodeToString(serializer, value)
        assertEquals(value, Json.decodeFromString(serializer, json), json)
        return json
    }

    @Test
    fun `every model type encodes to JSON and decodes back equal`() {
        val packets = listOf(
            Packet.GetConf,
            Packet.GetConfReply.V1(mac, ip, ip, ip, ip, null, null, null),
            Packet.GetConfReply.V1(mac, ip, ip, ip, ip, BranchId.E2_R10, 1u, 4000u),
            Packet.GetConfReply.V2(mac, ip, ip, ip, ip, BranchId.UNKNOWN, 2u, 4001u, flags, tlv),
            Packet.GetConfReply.V3(mac, ip, ip, ip, ip, BranchId.E4_R30, 3u, 4002u, serial, flags, hmac, salt, ByteString(1, 2)),
            Packet.SetConf.V1(mac, ip, ip, ip, ip, "old".toPassword(), "new".toPassword(), 4000u),
            Packet.SetConf.V2(mac, ip, ip, ip, ip, "old".toPassword(), "new".toPassword(), 4000u, tlv),
            Packet.SetConf.V3(mac, ip, ip, ip, ip, 4000u, hmac, salt, ByteString(3, 4)),
            Packet.SetConfReply.V1(SetConfStatus.V1.WRONG_PASSWORD),
            Packet.SetConfReply.V2(SetConfStatus.V2.BUSY, listOf(Error(1u, 2u))),
        )
        val json = packets.map { assertRoundTrip(Packet.serializer(), it) }
        // json[7] is SetConf.V3, whose addresses appear as readable text.
        assertTrue(json[7].contains("\"mac\":\"00:1A:2B:3C:4D:5E\""), json[7])
        assertTrue(json[7].contains("\"controllerIp\":\"10.0.0.5\""), json[7])
        // json[4] is GetConfReply.V3. Its serial is written as uppercase hex, while the salt on
        // the next line is lowercase.
        assertTrue(json[4].contains("\"serialNumber\":\"0AFF0001\""), json[4])
        assertTrue(json[4].contains("\"salt\":\"abababababababab\""), json[4])
        // json[5] is SetConf.V1. Its new password appears as the plain string it was built from.
        assertTrue(json[5].contains("\"newPassword\":\"new\""), json[5])

        assertRoundTrip(DecryptedSetConfV3.serializer(), DecryptedSetConfV3(mac, ip, ip, ip, ip, 4000u, "pass", tlv))
        assertRoundTrip(
            DecryptedGetConfReplyV3.serializer(),
            DecryptedGetConfReplyV3(mac, ip, ip, ip, ip, BranchId.E2_R10, 1u, 4000u, serial, flags, tlv),
        )
        assertRoundTrip(TlvRecord.serializer(), TlvRecord.EthPorts(port0Disabled = true, port1Disabled = false))
        // A status is written as its name in quotes, not as a number.
        assertEquals("\"INVALID_TLV_CONFIG\"", assertRoundTrip(serializer(), SetConfStatus.V2.INVALID_TLV_CONFIG))
        assertRoundTrip(serializer(), SetConfStatus.V1.WRONG_PASSWORD)
    }
}
