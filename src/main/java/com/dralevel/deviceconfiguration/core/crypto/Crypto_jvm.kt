/*
 * Bridges byte arrays to EthEncryptTools. Encryption draws a salt, passes it in and returns the
 * ciphertext, the HMAC and that salt; decryption takes them back and returns the tool's output.
 */
package com.dralevel.deviceconfiguration.core.crypto

import com.dralevel.deviceconfiguration.core.model.Hmac
import com.dralevel.deviceconfiguration.core.model.Salt
import io.ktor.util.moveToByteArray
import kotlinx.io.bytestring.ByteString

public fun encryptControllerData(
    data: ByteArray,
    password: CharArray
): EncryptResult {
    val salt = EthEncryptTools.get().salt.moveToByteArray()
    // The salt passed here is the one drawn above, so the returned Salt is the one encryption
    // used.
    val encryptResult = EthEncryptTools.get().encryptControllerData(data, password, salt)
    return EncryptResult(
        ByteString(encryptResult.key.moveToByteArray()),
        Hmac(ByteString(encryptResult.value.moveToByteArray())),
        Salt(ByteString(salt))
    )
}

public fun decryptControllerData(
    data: ByteArray,
    password: CharArray,
    salt: ByteArray,
    hmac: ByteArray
): ByteArray =
    EthEncryptTools.get().decryptAndValidateControllerData(
        data,
        password,
        salt,
        hmac
    ).moveToByteArray()
