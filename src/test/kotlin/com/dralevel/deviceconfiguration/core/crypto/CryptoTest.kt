/*
 * Checks the encrypted parts of V3 packets end to end. First, a reply built by the stub's
 * encryptReplyTlv is parsed and decrypted. Second, a DecryptedSetConfV3 is encrypted and its plain
 * text is taken apart with EthEncryptTools directly. Third, the byte-wise password mask is shown
 * to undo itself. Wrong passwords must show up as errors, never as garbage data.
 */
package com.dralevel.deviceconfiguration.core.crypto

import com.dralevel.deviceconfiguration.core.model.BranchId
import com.dralevel.deviceconfiguration.core.model.DecryptedSetConfV3
import com.dralevel.deviceconfiguration.core.model.Packet
import com.dralevel.deviceconfiguration.core.model.TlvRecord
import com.dralevel.deviceconfiguration.core.model.decrypt
import com.dralevel.deviceconfiguration.core.model.encodeToIpV4Address
import com.dralevel.deviceconfiguration.core.model.encodeToMacAddress
import com.dralevel.deviceconfiguration.core.model.encrypt
import com.dralevel.deviceconfiguration.core.model.readGetConfReply
import com.dralevel.deviceconfiguration.core.model.readTlvRecordList
import com.dralevel.deviceconfiguration.core.model.toPassword
import com.dralevel.deviceconfiguration.core.model.toPasswordUnsafe
import com.dralevel.deviceconfiguration.core.model.writeHmac
import com.dralevel.deviceconfiguration.core.model.writeIpV4Address
import com.dralevel.deviceconfiguration.core.model.writeMacAddress
import com.dralevel.deviceconfiguration.core.model.writeSalt
import com.dralevel.deviceconfiguration.core.stubs.chars
import com.dralevel.deviceconfiguration.core.stubs.encryptReplyTlv
import com.github.michaelbull.result.get
import com.github.michaelbull.result.getError
import kotlinx.io.Buffer
import kotlinx.io.bytestring.ByteString
import kotlinx.io.readByteArray
import kotlinx.io.readByteString
import kotlinx.io.readShortLe
import kotlinx.io.write
import kotlinx.io.writeIntLe
import kotlinx.io.writeUShortLe
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull

class CryptoTest {
    private val mac = "00:1A:2B:3C:4D:5E".encodeToMacAddress()
    private val ip = "10.0.0.5".encodeToIpV4Address()
    private val tlv = listOf(TlvRecord.HostName("controller"), TlvRecord.SnmpUserName("admin"))

    @Test
    fun `a V3 reply decrypts with its password and not with another`() {
        val encrypted = encryptReplyTlv("secret".toPasswordUnsafe(), tlv)
        // Builds a raw V3 reply: type 12, MAC, four IPs, branch byte 1, version 3, data port, a
        // 4-byte serial, zero flags, then the HMAC, salt and cipher text from the stub.
        val reply = Buffer().apply {
            writeByte(12)
            writeMacAddress(mac)
            repeat(4) { writeIpV4Address(ip) }
            writeByte(1)
            writeByte(3)
            writeUShortLe(4000u)
            write(byteArrayOf(1, 2, 3, 4))
            writeIntLe(0)
            writeHmac(encrypted.hmac)
            writeSalt(encrypted.salt)
            write(encrypted.data)
        }.readGetConfReply()
        assertIs<Packet.GetConfReply.V3>(reply)

        val decrypted = assertNotNull(reply.decrypt("secret").get())
        assertEquals(tlv, decrypted.tlv)
        // Branch byte 1 decodes to R500_3_0.
        assertEquals(BranchId.R500_3_0, decrypted.platformId)
        assertEquals(mac, decrypted.mac)
        // A wrong password gives an Err value from decrypt rather than an exception.
        assertNotNull(reply.decrypt("wrong").getError())
    }

    @Test
    fun `a V3 settings packet carries the new password and records encrypted with the current one`() {
        val conf = DecryptedSetConfV3(mac, ip, ip, ip, ip, 4000u, newPassword = "fifteen-bytes-x", tlv = tlv)
        val packet = assertNotNull(conf.encrypt("current").get())
        assertEquals(mac, packet.mac)
        assertEquals(4000.toUShort(), packet.dataPort)
        // The cipher text is a whole number of 16-byte AES blocks, as the NoPadding cipher
        // requires.
        assertEquals(0, packet.encryptedTlv.size % 16)

        val plain = Buffer().apply {
            write(
                EthEncryptTools.get().decryptAndValidateControllerData(
                    packet.encryptedTlv.toByteArray(), "current".toPasswordUnsafe().chars(), packet.salt.value.toByteArray(), packet.hmac.value.toByteArray(),
                ).array()
            )
        }
        // The plain text starts with a little-endian length, followed by the 16-byte new password,
        // the TLV records and then zero padding.
        val length = plain.readShortLe().toLong()
        assertEquals("fifteen-bytes-x".toPassword().value, plain.readByteString(16))
        // The length counts its own 2 bytes and the 16-byte password, so the records take length −
        // 18 bytes. For example, 40 bytes of records give a length of 58.
        assertEquals(tlv, Buffer().apply { write(plain, length - 18) }.readTlvRecordList())
        // Everything after the records is zero bytes.
        assertContentEquals(ByteArray(plain.size.toInt()), plain.readByteArray())

        // Decrypting with a different password must throw.
        assertFailsWith<Exception> {
            decryptControllerData(packet.encryptedTlv.toByteArray(), "other".toPasswordUnsafe().chars(), packet.salt.value.toByteArray(), packet.hmac.value.toByteArray())
        }
        // Each encrypt call draws a fresh salt, so two encryptions of the same settings differ.
        assertNotEquals(packet.salt, conf.encrypt("current").get()?.salt)
        // A 16-byte new password is refused as an Err, not thrown.
        assertNotNull(conf.copy(newPassword = "sixteen-bytes-xx").encrypt("current").getError())
        // Nine characters of "é" are also refused, because their UTF-8 form is 18 bytes.
        assertNotNull(conf.copy(newPassword = "ééééééééé").encrypt("current").getError())
    }

    @Test
    fun `the password mask is applied byte by byte and undone by applying it again`() {
        // The input bytes are 0, 17, 34, … 255, so every position has a different value.
        val raw = ByteString(ByteArray(16) { (it * 17).toByte() })
        val masked = raw.encrypt()
        assertEquals(16, masked.value.size)
        // Applying the mask twice gives back the original bytes, and the length stays 16.
        assertEquals(raw, masked.value.encrypt().value)
    }
}
