/*
 * Encrypts and authenticates controller payloads with a password. Each call to either method
 * derives 80 bytes from the password and salt: bytes 0–31 are the AES key, bytes 32–63 the HMAC
 * key and bytes 64–79 the IV. Encryption runs AES first and then takes the HMAC over the cipher
 * text. Decryption checks that HMAC before it decrypts anything. The caller supplies the salt,
 * normally from `salt`, and must pass the same salt and password back to decrypt. One shared
 * instance from `get()` holds the only SecureRandom.
 */
package com.dralevel.deviceconfiguration.core.crypto

import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.AbstractMap
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * The salt length is fixed at 8 bytes. Peers must store and send exactly this many.
 */
private const val SALT_SIZE = 8
private const val KEY_SIZE = 32
private const val IV_SIZE = 16
/**
 * The iteration count is part of the key derivation. Changing it changes every key, so existing
 * cipher texts would no longer decrypt.
 */
private const val PBKDF2_ITERATIONS = 10_000

/**
 * Controller data encryption: AES-256 in CBC mode without padding (callers pad to whole blocks),
 * authenticated by HMAC-SHA256 over the cipher text. The AES key, the HMAC key and the IV are all
 * derived from the password and salt with PBKDF2WithHmacSHA256.
 */
class EthEncryptTools private constructor() {
    private val random = SecureRandom()

    /**
     * A fresh random salt on each read.
     */
    val salt: ByteBuffer
        get() = ByteBuffer.wrap(ByteArray(SALT_SIZE).also(random::nextBytes))

    /**
     * @return the cipher text as key and its 32-byte HMAC as value
     */
    fun encryptControllerData(data: ByteArray, password: CharArray, salt: ByteArray): Map.Entry<ByteBuffer, ByteBuffer> {
        // The keys depend only on password and salt. The same inputs give the same cipher text, so
        // reusing a salt repeats the output.
        val keys = Keys(password, salt)
        // With NoPadding, doFinal rejects input whose length is not a multiple of 16 bytes
        // (IllegalBlockSizeException). Callers must pad first.
        val encrypted = keys.cipher(Cipher.ENCRYPT_MODE).doFinal(data)
        // The HMAC covers the cipher text, not the plain text, so the receiver can verify it
        // before decrypting.
        return AbstractMap.SimpleImmutableEntry(ByteBuffer.wrap(encrypted), ByteBuffer.wrap(keys.hmac(encrypted)))
    }

    /**
     * Throws [GeneralSecurityException] when the HMAC does not match, as with a wrong password.
     */
    fun decryptAndValidateControllerData(data: ByteArray, password: CharArray, salt: ByteArray, hmac: ByteArray): ByteBuffer {
        val keys = Keys(password, salt)
        // The tag is compared with MessageDigest.isEqual. A mismatch throws before the cipher
        // runs, so wrong-password data is never decrypted.
        if (!MessageDigest.isEqual(keys.hmac(data), hmac)) {
            throw GeneralSecurityException("HMAC mismatch: wrong password or corrupted data")
        }
        return ByteBuffer.wrap(keys.cipher(Cipher.DECRYPT_MODE).doFinal(data))
    }

    private class Keys(password: CharArray, salt: ByteArray) {
        /**
         * (2 * 32 + 16) * 8 = 640 bits, which is 80 bytes of key material split into AES key, HMAC
         * key and IV.
         */
        private val material = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password, salt, PBKDF2_ITERATIONS, (2 * KEY_SIZE + IV_SIZE) * 8))
            .encoded

        /**
         * Each call builds a fresh Cipher, so encrypt and decrypt never share cipher state.
         */
        fun cipher(mode: Int): Cipher = Cipher.getInstance("AES/CBC/NoPadding").apply {
            init(
                mode,
                SecretKeySpec(material, 0, KEY_SIZE, "AES"),
                IvParameterSpec(material, 2 * KEY_SIZE, IV_SIZE),
            )
        }

        fun hmac(data: ByteArray): ByteArray = Mac.getInstance("HmacSHA256").run {
            // The HMAC key is bytes 32–63, separate from the AES key in bytes 0–31.
            init(SecretKeySpec(material, KEY_SIZE, KEY_SIZE, "HmacSHA256"))
            doFinal(data)
        }
    }

    companion object {
        /**
         * The constructor is private, so this eagerly built instance is the only one.
         */
        private val instance = EthEncryptTools()

        fun get(): EthEncryptTools = instance
    }
}
