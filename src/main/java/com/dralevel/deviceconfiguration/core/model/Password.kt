/*
 * Holds a fixed 16-byte password buffer built from text: toPassword rejects text of 16 or more
 * UTF-8 bytes, and toPasswordUnsafe cuts longer text short. Both pad with zeros and force the last
 * byte to zero. writePassword copies the raw bytes to a sink.
 */
package com.dralevel.deviceconfiguration.core.model

import kotlinx.io.Sink
import kotlinx.io.bytestring.ByteString
import kotlinx.io.write
import kotlinx.serialization.Serializable

internal const val PASSWORD_SIZE = 16

@Serializable(with = PasswordSerializer::class)
@JvmInline
value class Password(val value: ByteString) {
    init {
        require(value.size == PASSWORD_SIZE)
    }

    /**
     * Shows only the size, never the bytes.
     */
    override fun toString(): String = "Password(${value.size} bytes)"
}

internal fun String.toPassword(): Password {
    val rawBytes = this.toByteArray(Charsets.UTF_8)
    // The limit is strictly less, so at most 15 text bytes fit before the terminator; "abc"
    // becomes 3 bytes plus 13 zeros.
    require(rawBytes.size < PASSWORD_SIZE) { "Password length must be less than $PASSWORD_SIZE bytes, got ${rawBytes.size}" }

    return Password(
        value = rawBytes
            .copyOf(PASSWORD_SIZE)
            // The last byte is always a zero terminator
            .apply { this[PASSWORD_SIZE - 1] = 0 }
            .let(::ByteString)
    )
}

internal fun String.toPasswordUnsafe(): Password {
    return Password(
        value = this.toByteArray(Charsets.UTF_8)
            .copyOf(PASSWORD_SIZE)
            .apply { this[PASSWORD_SIZE - 1] = 0 }
            .let(::ByteString)
    )
}

internal fun Sink.writePassword(value: Password) = write(value.value)
