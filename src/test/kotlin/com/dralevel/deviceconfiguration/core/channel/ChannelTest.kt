/*
 * Tests DatagramChannel on its own and the DatagramChannelMultiplexer that fans sends out to
 * several channels and merges what they receive. All channels share one selector, are bound to
 * free loopback ports, and are closed after each test. Receives run under timeouts so a lost
 * datagram fails the test instead of hanging it.
 */
package com.dralevel.deviceconfiguration.core.channel

import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.getOrThrow
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.Datagram
import io.ktor.network.sockets.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.io.Buffer
import kotlinx.io.readString
import kotlinx.io.writeString
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ChannelTest {
    private val selector = SelectorManager(Dispatchers.IO)
    private val channels = mutableListOf<DatagramChannel>()

    @AfterTest
    fun close() {
        channels.forEach { it.close() }
        selector.close()
    }

    /**
     * Port 0 picks a free port. The channel is added to the list so teardown closes it.
     */
    private suspend fun bound(host: String = "127.0.0.1") = DatagramChannel(selector).also {
        it.bind(InetSocketAddress(host, 0)).getOrThrow()
        channels += it
    }

    /**
     * The target must already be bound, because its localAddress is the destination (the `!!`
     * fails otherwise).
     */
    private fun datagram(text: String, to: DatagramChannel) = Datagram(Buffer().apply { writeString(text) }, to.localAddress!!)

    @Test
    fun `a bound channel sends and receives, an unbound or closed one refuses`(): Unit = runBlocking {
        val unbound = DatagramChannel(selector)
        val receiver = bound()
        // Sending on an unbound channel throws at once, with this exact message.
        assertEquals("Channel is not bound", assertFailsWith<IllegalStateException> { unbound.send(datagram("x", receiver)) }.message)
        // receiveAsFlow fails when it is called, not later when the flow is collected.
        assertFailsWith<IllegalStateException> { unbound.receiveAsFlow() }

        val sender = bound()
        assertEquals(Ok(Unit), sender.send(datagram("hello", receiver)))
        val received = withTimeout(2000) { receiver.receiveAsFlow().first() }
        assertEquals("hello", received.packet.readString())
        // The datagram's source address is the sender's bound address, which lets callers filter
        // replies by origin.
        assertEquals<Any?>(sender.localAddress, received.address)

        sender.close()
        // After close the channel reports no address, and a send throws.
        assertNull(sender.localAddress)
        assertFailsWith<IllegalStateException> { sender.send(datagram("x", receiver)) }
    }

    @Test
    fun `the multiplexer sends through every channel, logs a failing one, and merges what they receive`(): Unit = runBlocking {
        val first = bound()
        // This channel is bound to IPv6 loopback, so its send to the IPv4 receiver fails and
        // provides the logged failure.
        val failing = bound("::1")
        val second = bound()
        val receiver = bound()
        val multiplexer = DatagramChannelMultiplexer(listOf(first))
        multiplexer.addChannel(failing)
        multiplexer.addChannel(second)

        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Log lines go to System.out and are captured here. The finally block restores the real
        // stream even if the assertion throws.
        System.setOut(PrintStream(out, true))
        try {
            // The overall send is still Ok even though one channel failed. The failure only shows
            // up as a WARNING line.
            assertEquals(Ok(Unit), multiplexer.send(datagram("copy", receiver)))
        } finally {
            System.setOut(stdout)
        }
        assertTrue(out.toString().lines().any { it.startsWith("WARNING: Send failed") }, out.toString())
        assertTrue(out.toString().lines().any { it.startsWith("TRACE: Sending datagram") }, out.toString())
        // Exactly two copies arrive, one from each IPv4 channel, with their own source addresses.
        val copies = withTimeout(2000) { receiver.receiveAsFlow().take(2).toList() }
        assertEquals<Set<Any?>>(setOf(first.localAddress, second.localAddress), copies.map { it.address }.toSet())
        assertEquals(listOf("copy", "copy"), copies.map { it.packet.readString() })

        // After removing the failing channel, the merged flow takes datagrams from both remaining
        // channels, in either order.
        multiplexer.removeChannel(failing)
        receiver.send(datagram("one", first))
        receiver.send(datagram("two", second))
        val merged = withTimeout(2000) { multiplexer.receiveAsFlow().take(2).toList() }
        assertEquals(setOf("one", "two"), merged.map { it.packet.readString() }.toSet())

        // A multiplexer with no channels emits nothing, so the 200 ms wait ends in null.
        assertNull(withTimeoutOrNull(200) { DatagramChannelMultiplexer().receiveAsFlow().first() })
    }
}
