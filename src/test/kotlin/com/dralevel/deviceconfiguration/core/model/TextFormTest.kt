/*
 * Checks that IPv4 and MAC text converts to the binary form and back, and that malformed text is
 * rejected with IllegalArgumentException.
 */
package com.dralevel.deviceconfiguration.core.model

import kotlinx.io.bytestring.ByteString
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class TextFormTest {
    @Test
    fun `IPv4 and MAC text round-trips through the binary form`() {
        val ip = "192.168.0.255".encodeToIpV4Address()
        assertEquals(ByteString(192.toByte(), 168.toByte(), 0, 255.toByte()), ip.value)
        assertEquals("192.168.0.255", ip.decodeToString())

        // Mixed-case hex is accepted on input, and decoding always gives uppercase.
        val mac = "00:1a:2B:3C:4D:FE".encodeToMacAddress()
        assertEquals(ByteString(0, 0x1A, 0x2B, 0x3C, 0x4D, 0xFE.toByte()), mac.value)
        assertEquals("00:1A:2B:3C:4D:FE", mac.decodeToString())
    }

    @Test
    fun `malformed text is rejected`() {
        // The rejected inputs are: three octets, five octets, an octet above 255, non-numeric
        // parts, a negative octet, and empty text.
        listOf("1.2.3", "1.2.3.4.5", "256.1.1.1", "a.b.c.d", "1.2.3.-1", "").forEach {
            assertFailsWith<IllegalArgumentException>(it) { it.encodeToIpV4Address() }
        }
        // The rejected inputs are: five bytes, seven bytes, dashes instead of colons, and a
        // non-hex digit.
        listOf("00:1A:2B:3C:4D", "00:1A:2B:3C:4D:5E:6F", "00-1A-2B-3C-4D-5E", "GG:1A:2B:3C:4D:5E").forEach {
            assertFailsWith<IllegalArgumentException>(it) { it.encodeToMacAddress() }
        }
    }
}
