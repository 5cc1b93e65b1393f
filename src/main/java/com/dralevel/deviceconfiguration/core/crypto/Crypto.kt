/*
 * Frames configuration for the controller cipher and unframes its output. Encryption writes the
 * new password and the TLV records behind a little-endian length and zero-pads to 16-byte blocks.
 * Decryption cuts the plaintext back to that length and reads TLV records.
 */
package com.dralevel.deviceconfiguration.core.crypto

import com.dralevel.deviceconfiguration.core.model.Password
import com.dralevel.deviceconfiguration.core.model.TlvRecord
import com.dralevel.deviceconfiguration.core.model.readTlvRecordList
import com.dralevel.deviceconfiguration.core.model.writePassword
import com.dralevel.deviceconfiguration.core.model.writeTlvRecordList
import kotlinx.io.Buffer
import kotlinx.io.bytestring.ByteString
import kotlinx.io.bytestring.decodeToString
import kotlinx.io.readByteArray
import kotlinx.io.readShortLe
import kotlinx.io.writeShortLe

private const val BLOCK_SIZE = 16
private val PASSWORD_XOR_MASK =
    byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)

fun ByteString.encrypt(): Password {
    val bytes = toByteArray()
    // The mask is indexed by position, so input longer than 16 bytes throws.
    for (i in bytes.indices) {
        bytes[i] = (bytes[i].toInt() xor PASSWORD_XOR_MASK[i].toInt()).toByte()
    }
    return Password(ByteString(bytes))
}

fun List<TlvRecord>.encrypt(
    currentPassword: ByteString,
    newPassword: Password
): EncryptResult {
    val buffer = Buffer()
    val sizeBuffer = Buffer()
    buffer.writePassword(newPassword)
    buffer.writeTlvRecordList(this)
    // Payload length prefix includes the two bytes of the prefix itself
    sizeBuffer.writeShortLe((buffer.size + 2).toShort())
    buffer.transferTo(sizeBuffer)
    // Zero-pad to a whole number of cipher blocks
    sizeBuffer.write(ByteArray(((BLOCK_SIZE - sizeBuffer.size % BLOCK_SIZE) % BLOCK_SIZE).toInt()))
    return encryptControllerData(
        sizeBuffer.readByteArray(),
        currentPassword.toCharArray()
    )
}

fun ByteString.decrypt(
    password: ByteString,
    salt: ByteString,
    hmac: ByteString
): List<TlvRecord> {
    val byteArray = decryptControllerData(
        data = toByteArray(),
        password = password.toCharArray(),
        salt = salt.toByteArray(),
        hmac = hmac.toByteArray()
    )
    return Buffer().apply {
        write(byteArray, 0, 2)
        // write takes an end index, so this copies bytes 2 up to the prefix value, which is the
        // payload without padding; readShortLe has already consumed the two prefix bytes.
        write(byteArray, 2, readShortLe().toInt())
    }.readTlvRecordList()
}

private fun ByteString.toCharArray() =
    decodeToString().toCharArray()
