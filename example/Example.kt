/*
 * README example: discovers the controllers, reads one, writes new settings to each and reads them
 * back. Start the controller stand-in (stubs/) first; both take the host as their first argument.
 */
package com.dralevel.deviceconfiguration.core.example

import com.dralevel.deviceconfiguration.core.api.Configuration
import com.dralevel.deviceconfiguration.core.api.ControllersApi
import com.dralevel.deviceconfiguration.core.channel.DatagramChannel
import com.dralevel.deviceconfiguration.core.channel.DatagramChannelMultiplexer
import com.dralevel.deviceconfiguration.core.model.DecryptedSetConfV3
import com.dralevel.deviceconfiguration.core.model.Packet
import com.dralevel.deviceconfiguration.core.model.Password
import com.dralevel.deviceconfiguration.core.model.TlvRecord
import com.dralevel.deviceconfiguration.core.model.decodeToString
import com.dralevel.deviceconfiguration.core.model.decrypt
import com.dralevel.deviceconfiguration.core.model.encodeToIpV4Address
import com.dralevel.deviceconfiguration.core.model.encrypt
import com.github.michaelbull.result.getOrElse
import com.github.michaelbull.result.map
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.io.bytestring.ByteString
import kotlinx.serialization.json.Json

fun main(args: Array<String>) = runBlocking {
    // The host is used three ways: as the local bind address, as the broadcast target in
    // Configuration, and as the unicast target for reads and V2 writes.
    val host = args.getOrElse(0) { "127.0.0.1" }
    SelectorManager(Dispatchers.IO).use { selector ->
        val channel = DatagramChannel(selector)
        // Port 0 lets the system choose a free local port; a bind failure is rethrown, and the
        // demo ends.
        channel.bind(InetSocketAddress(host, 0)).getOrElse { throw it }
        val multiplexer = DatagramChannelMultiplexer()
        multiplexer.addChannel(channel)
        val api = ControllersApi(multiplexer, Configuration(broadcastAddress = host))

        // Discovery failure stops the demo. An empty list is not a failure: the loop below then
        // does nothing and the final read prints nothing.
        val controllers = api.getConfigurationBroadcast().getOrElse { error("Discovery failed: $it") }
        controllers.forEach { println("Discovered: ${Json.encodeToString<Packet>(it)}") }
        println("Read from $host: ${api.getConfigurationUnicast(host).map { Json.encodeToString<Packet>(it) }}")

        for (controller in controllers) {
            // The last MAC byte becomes the last octet, so a controller whose MAC ends in 05 is
            // moved to 10.0.0.5.
            val newIp = "10.0.0.${controller.mac.value[5]}".encodeToIpV4Address()
            val mask = "255.0.0.0".encodeToIpV4Address()
            val gateway = "10.0.0.1".encodeToIpV4Address()
            val serverIp = "10.0.0.2".encodeToIpV4Address()
            val tlv = listOf(TlvRecord.HostName("example-${controller.mac.decodeToString()}"), TlvRecord.DnsServer(listOf(gateway)))
            // V3 replies get an encrypted SetConf.V3 sent by broadcast. Every other reply, V1
            // included, gets a plain SetConf.V2 sent unicast to the host.
            val reply = when (controller) {
                is Packet.GetConfReply.V3 -> {
                    // The new password and the current password are the same, so the controller
                    // keeps its password while its addresses and TLV records change.
                    val packet = DecryptedSetConfV3(controller.mac, newIp, mask, gateway, serverIp, 5000u, "v3-password", tlv)
                        .encrypt(currentPassword = "v3-password")
                        .getOrElse { throw it }
                    api.setConfigurationBroadcast(packet)
                }
                else -> {
                    // copyOf(16) pads the 11 bytes of "v2-password" with five zero bytes, giving
                    // the 16-byte password field. The same value is passed as both current and new
                    // password.
                    val password = Password(ByteString("v2-password".encodeToByteArray().copyOf(16)))
                    val packet = Packet.SetConf.V2(controller.mac, newIp, mask, gateway, serverIp, password, password, 5000u, tlv)
                    api.setConfigurationUnicast(packet, host)
                }
            }
            // The result value is printed as is, so an error shows up here rather than stopping
            // the loop.
            println("Wrote settings to ${controller.mac.decodeToString()}: $reply")
        }

        // A second discovery shows the settings the controllers now report.
        api.getConfigurationBroadcast().getOrElse { error("Discovery failed: $it") }.forEach {
            println("Now: ${Json.encodeToString<Packet>(it)}")
            // Only V3 replies carry encrypted records. They are decrypted with the password
            // written above.
            if (it is Packet.GetConfReply.V3) println("Decrypted: ${it.decrypt("v3-password").map { d -> Json.encodeToString(d) }}")
        }
        // The channel is closed before `use` closes the selector it was built on.
        channel.close()
    }
}
