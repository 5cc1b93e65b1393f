/*
 * Wraps an 8-byte salt whose size the constructor checks; readSalt takes exactly 8 bytes from a
 * source and writeSalt writes them back unchanged.
 */
package com.dralevel.deviceconfiguration.core.model

import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.bytestring.ByteString
import kotlinx.io.readByteString
import kotlinx.io.write
import kotlinx.serialization.Serializable

private const val SALT_SIZE = 8

@Serializable(with = SaltSerializer::class)
@JvmInline
value class Salt(val value: ByteString) {
    init {
        require(value.size == SALT_SIZE)
    }
}

internal fun Source.readSalt() = Salt(readByteString(SALT_SIZE))
internal fun Sink.writeSalt(value: Salt) = write(value.value)
