/*
 * Carries the ciphertext together with the HMAC and salt that decryption needs back.
 */
package com.dralevel.deviceconfiguration.core.crypto

import com.dralevel.deviceconfiguration.core.model.Hmac
import com.dralevel.deviceconfiguration.core.model.Salt
import kotlinx.io.bytestring.ByteString

public data class EncryptResult(
    val data: ByteString,
    val hmac: Hmac,
    val salt: Salt
)
