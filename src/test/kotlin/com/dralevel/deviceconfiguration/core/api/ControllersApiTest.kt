/*
 * Drives ControllersApi over loopback against two kinds of peer. ControllerStandIn runs simulated
 * controllers. fakeDevice is a raw socket on port 3303 that sends scripted replies. Each test
 * calls api() once to bind the shared channel. Peers are collected in `closing`, and the
 * after-test hook closes them, then the channel, then the selector. The tests cover discovery with
 * duplicate MACs, unicast reads and their errors, filtering of replies from the wrong address,
 * V1/V2/V3 writes and wrong-password statuses, and BUSY handling.
 */
package com.dralevel.deviceconfiguration.core.api

import com.dralevel.deviceconfiguration.core.channel.DatagramChannel
import com.dralevel.deviceconfiguration.core.channel.DatagramChannelMultiplexer
import com.dralevel.deviceconfiguration.core.model.DecryptedSetConfV3
import com.dralevel.deviceconfiguration.core.model.Packet
import com.dralevel.deviceconfiguration.core.model.SetConfStatus
import com.dralevel.deviceconfiguration.core.model.TlvRecord
import com.dralevel.deviceconfiguration.core.model.decrypt
import com.dralevel.deviceconfiguration.core.model.encodeToIpV4Address
import com.dralevel.deviceconfiguration.core.model.encodeToMacAddress
import com.dralevel.deviceconfiguration.core.model.encrypt
import com.dralevel.deviceconfiguration.core.model.toPassword
import com.dralevel.deviceconfiguration.core.model.writeIpV4Address
import com.dralevel.deviceconfiguration.core.model.writeMacAddress
import com.dralevel.deviceconfiguration.core.stubs.ControllerStandIn
import com.dralevel.deviceconfiguration.core.stubs.SimulatedController
import com.dralevel.deviceconfiguration.core.stubs.simulatedController
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.get
import com.github.michaelbull.result.getOrThrow
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.io.Buffer
import kotlinx.io.readByteArray
import kotlinx.io.writeShortLe
import java.net.DatagramPacket
import java.net.DatagramSocket
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Duration.Companion.milliseconds
import java.net.InetSocketAddress as JavaAddress

class ControllersApiTest {
    private val selector = SelectorManager(Dispatchers.IO)
    private val channel = DatagramChannel(selector)
    private val closing = mutableListOf<AutoCloseable>()
    private val configuration = Configuration(300.milliseconds, 500.milliseconds, broadcastAddress = "127.0.0.1")

    @AfterTest
    fun close() {
        closing.forEach { it.close() }
        channel.close()
        selector.close()
    }

    /**
     * Binds the test's channel to a free loopback port. Because the channel is a field, each test
     * calls this once.
     */
    private fun api() = runBlocking {
        channel.bind(InetSocketAddress("127.0.0.1", 0)).getOrThrow()
        ControllersApi(DatagramChannelMultiplexer(listOf(channel)), configuration)
    }

    private fun standIn(vararg controllers: SimulatedController) = ControllerStandIn("127.0.0.1", controllers.toList()).also(closing::add)

    /** A device on 127.0.0.1:3303 that answers one request with [replies], each sent from its socket. */
    private fun fakeDevice(vararg replies: Pair<DatagramSocket?, ByteArray>) {
        // Only one socket can hold port 3303 at a time. A test must close the first fake device
        // before it creates another.
        val device = DatagramSocket(JavaAddress("127.0.0.1", 3303)).also(closing::add)
        // A daemon thread does not keep the JVM alive if no request ever arrives.
        thread(isDaemon = true) {
            val request = DatagramPacket(ByteArray(512), 512)
            // The thread answers exactly one request; later requests get no reply.
            device.receive(request)
            // Replies go back to the request's source address. A null socket means "send from the
            // device itself". otherSocket() sends from a different port to test address filtering.
            replies.forEach { (socket, bytes) -> (socket ?: device).send(DatagramPacket(bytes, bytes.size, request.socketAddress)) }
        }
    }

    private fun otherSocket() = DatagramSocket(JavaAddress("127.0.0.1", 0)).also(closing::add)

    /**
     * Builds a SetConfReply V2: type 11, the status as a little-endian short, then a zero error
     * count, so the reply carries an empty error list. Statuses used here: 0 = OK, 1 = BUSY, 3 =
     * WRONG_PASSWORD.
     */
    private fun statusV2(status: Int) = Buffer().apply {
        writeByte(11)
        writeShortLe(status.toShort())
        writeShortLe(0)
    }.readByteArray()

    /**
     * Builds a GetConfReply V1: type 3, MAC 02:00:00:00:00:0n and four copies of 10.0.0.n. It has
     * no optional tail. The "0$n" form needs n to be a single digit.
     */
    private fun getConfReplyV1(n: Int) = Buffer().apply {
        writeByte(3)
        writeMacAddress("02:00:00:00:00:0$n".encodeToMacAddress())
        repeat(4) { writeIpV4Address("10.0.0.$n".encodeToIpV4Address()) }
    }.readByteArray()

    private val newIp = "10.1.2.3".encodeToIpV4Address()
    private val newTlv = listOf(TlvRecord.HostName("renamed"), TlvRecord.DnsServer(listOf(newIp)))

    private fun setConfV2(n: Int, current: String = "secret") = Packet.SetConf.V2(
        "02:00:00:00:00:0$n".encodeToMacAddress(), newIp, newIp, newIp, newIp, current.toPassword(), "changed".toPassword(), 5000u, newTlv,
    )

    @Test
    fun `discovery gathers every controller once, and silence gives an empty list`(): Unit = runBlocking {
        val api = api()
        // Silence on discovery gives an empty Ok list, not an error.
        assertEquals(Ok(emptyList()), api.getConfigurationBroadcast())

        standIn(simulatedController(1, version = 1), simulatedController(2, version = 2), simulatedController(1, version = 2, ip = "10.9.9.9"), simulatedController(3, version = 3))
        val replies = api.getConfigurationBroadcast().getOrThrow { AssertionError(it) }
        assertEquals(listOf("02:00:00:00:00:01", "02:00:00:00:00:02", "02:00:00:00:00:03").map { it.encodeToMacAddress() }, replies.map { it.mac })
        assertIs<Packet.GetConfReply.V1>(replies[0])
        assertEquals("192.168.1.11".encodeToIpV4Address(), replies[0].controllerIp)
        assertIs<Packet.GetConfReply.V3>(replies[2])
    }

    @Test
    fun `reading one controller returns its reply, Timeout on silence, UnresolvedAddress for an unknown name`(): Unit = runBlocking {
        val api = api()
        assertEquals(Err(NetworkError.Timeout), api.getConfigurationUnicast("127.0.0.1"))
        // ControllersApi also accepts a single channel. A name in the .invalid domain never
        // resolves, which gives UnresolvedAddress rather than Timeout.
        assertEquals(Err(NetworkError.UnresolvedAddress), ControllersApi(channel, configuration).getConfigurationUnicast("no-such-host.invalid"))

        standIn(simulatedController(2, version = 2))
        val reply = assertIs<Packet.GetConfReply.V2>(api.getConfigurationUnicast("127.0.0.1").get())
        assertEquals("02:00:00:00:00:02".encodeToMacAddress(), reply.mac)
        assertEquals(listOf(TlvRecord.HostName("controller-2")), reply.tlv)
    }

    @Test
    fun `unicast calls ignore replies from another address`(): Unit = runBlocking {
        val api = api()
        // The MAC 01 reply comes from another port and must be ignored. The MAC 02 reply from the
        // device's own address is the one returned.
        fakeDevice(otherSocket() to getConfReplyV1(1), null to getConfReplyV1(2))
        assertEquals("02:00:00:00:00:02".encodeToMacAddress(), api.getConfigurationUnicast("127.0.0.1").get()?.mac)
        // Frees port 3303 for the second fake device.
        closing.forEach { it.close() }

        // The WRONG_PASSWORD status from the foreign socket is ignored, so the OK from the device
        // wins.
        fakeDevice(otherSocket() to statusV2(3), null to statusV2(0))
        assertEquals(SetConfStatus.V2.OK, api.setConfigurationUnicast(setConfV2(2), "127.0.0.1").get()?.result)
    }

    @Test
    fun `broadcast writes V1 and V3 settings that a later read shows`(): Unit = runBlocking {
        val api = api()
        standIn(simulatedController(1, version = 1), simulatedController(3, version = 3))
        val v1 = Packet.SetConf.V1(
            "02:00:00:00:00:01".encodeToMacAddress(), newIp, newIp, newIp, newIp, "secret".toPassword(), "changed".toPassword(), 5000u,
        )
        // A V1 write is answered with a V1 reply type, unlike V3.
        assertEquals(Ok(Packet.SetConfReply.V1(SetConfStatus.V1.OK)), api.setConfigurationBroadcast(v1))

        val v3 = DecryptedSetConfV3("02:00:00:00:00:03".encodeToMacAddress(), newIp, newIp, newIp, newIp, 5000u, "changed", newTlv)
        // The V3 packet is encrypted with the current password "secret" and carries "changed" as
        // the new password. The controller answers with a V2 reply.
        assertEquals(Ok(Packet.SetConfReply.V2(SetConfStatus.V2.OK, emptyList())), api.setConfigurationBroadcast(v3.encrypt("secret").getOrThrow()))

        val replies = api.getConfigurationBroadcast().getOrThrow { AssertionError(it) }
        // Both controllers now report the new IP and data port.
        assertEquals(listOf(newIp, newIp), replies.map { it.controllerIp })
        assertEquals(listOf(5000.toUShort(), 5000.toUShort()), replies.map { it.dataPort })
        // After the write, the V3 reply decrypts with the new password and carries the records
        // that were written.
        val decrypted = assertIs<Packet.GetConfReply.V3>(replies[1]).decrypt("changed").getOrThrow()
        assertEquals(newTlv, decrypted.tlv)
    }

    @Test
    fun `unicast writes V2 settings, and a wrong current password gives WRONG_PASSWORD in each version`(): Unit = runBlocking {
        val api = api()
        standIn(simulatedController(2, version = 2), simulatedController(1, version = 1), simulatedController(3, version = 3))
        assertEquals(Ok(Packet.SetConfReply.V2(SetConfStatus.V2.OK, emptyList())), api.setConfigurationUnicast(setConfV2(2), "127.0.0.1"))
        val reply = assertIs<Packet.GetConfReply.V2>(api.getConfigurationUnicast("127.0.0.1").get())
        assertEquals(newTlv, reply.tlv)
        // newIp was also sent as the mask, so this shows that every address field was written, not
        // just the IP.
        assertEquals(newIp, reply.mask)

        // The first write changed the password to "changed", so "secret" is now wrong.
        assertEquals(SetConfStatus.V2.WRONG_PASSWORD, api.setConfigurationUnicast(setConfV2(2, current = "secret"), "127.0.0.1").get()?.result)
        val v1 = Packet.SetConf.V1("02:00:00:00:00:01".encodeToMacAddress(), newIp, newIp, newIp, newIp, "wrong".toPassword(), "x".toPassword(), 1u)
        assertEquals(SetConfStatus.V1.WRONG_PASSWORD, api.setConfigurationBroadcast(v1).get()?.result)
        val v3 = DecryptedSetConfV3("02:00:00:00:00:03".encodeToMacAddress(), newIp, newIp, newIp, newIp, 1u, "x", emptyList())
        // V3 writes share the V2 status set, hence SetConfStatus.V2 here.
        assertEquals(SetConfStatus.V2.WRONG_PASSWORD, api.setConfigurationBroadcast(v3.encrypt("wrong").getOrThrow()).get()?.result)
    }

    @Test
    fun `a BUSY reply is skipped with ignoreBusy and returned without it`(): Unit = runBlocking {
        val api = api()
        // The broadcast call, with default settings, skips the first BUSY reply and returns the
        // following OK.
        fakeDevice(null to statusV2(1), null to statusV2(0))
        assertEquals(SetConfStatus.V2.OK, api.setConfigurationBroadcast(setConfV2(2)).get()?.result)
        closing.forEach { it.close() }

        fakeDevice(null to statusV2(1), null to statusV2(0))
        // With ignoreBusy = false the first reply, BUSY, is returned as the result.
        assertEquals(SetConfStatus.V2.BUSY, api.setConfigurationUnicast(setConfV2(2), "127.0.0.1", ignoreBusy = false).get()?.result)
    }
}
