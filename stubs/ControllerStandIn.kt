/*
 * Stand-in for network controllers, which are devices: not a real controller. One UDP socket on
 * <host>:3303 holds one or more simulated controllers and answers GET_CONF and SET_CONF V1-V3 for
 * them, so that the library, its tests and the README example run on this machine.
 */
package com.dralevel.deviceconfiguration.core.stubs

import com.dralevel.deviceconfiguration.core.crypto.EncryptResult
import com.dralevel.deviceconfiguration.core.crypto.decryptControllerData
import com.dralevel.deviceconfiguration.core.crypto.encryptControllerData
import com.dralevel.deviceconfiguration.core.model.IpV4Address
import com.dralevel.deviceconfiguration.core.model.MacAddress
import com.dralevel.deviceconfiguration.core.model.Password
import com.dralevel.deviceconfiguration.core.model.SerialNumber
import com.dralevel.deviceconfiguration.core.model.TlvRecord
import com.dralevel.deviceconfiguration.core.model.encodeToIpV4Address
import com.dralevel.deviceconfiguration.core.model.encodeToMacAddress
import com.dralevel.deviceconfiguration.core.model.encodeToSerialNumber
import com.dralevel.deviceconfiguration.core.model.readIpV4Address
import com.dralevel.deviceconfiguration.core.model.readMacAddress
import com.dralevel.deviceconfiguration.core.model.readTlvRecordList
import com.dralevel.deviceconfiguration.core.model.toPassword
import com.dralevel.deviceconfiguration.core.model.writeHmac
import com.dralevel.deviceconfiguration.core.model.writeIpV4Address
import com.dralevel.deviceconfiguration.core.model.writeMacAddress
import com.dralevel.deviceconfiguration.core.model.writeSalt
import com.dralevel.deviceconfiguration.core.model.writeSerialNumber
import com.dralevel.deviceconfiguration.core.model.writeTlvRecordList
import kotlinx.io.Buffer
import kotlinx.io.bytestring.decodeToString
import kotlinx.io.readByteArray
import kotlinx.io.readByteString
import kotlinx.io.readShortLe
import kotlinx.io.readUShortLe
import kotlinx.io.writeIntLe
import kotlinx.io.writeShortLe
import kotlinx.io.writeUByte
import kotlinx.io.writeUShortLe
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import kotlin.concurrent.thread

/**
 * Serves simulated controllers over one UDP socket: a daemon thread started at construction
 * receives each datagram, and answer dispatches on its first byte. A GET_CONF request gets one
 * reply per controller in that controller's version, V3 adding an encrypted TLV part. A SET_CONF
 * request goes by MAC to setConf, which checks the current password (compared directly in V1 and
 * V2, used to decrypt the body in V3), then overwrites the controller's mutable fields and sends a
 * status reply. Unknown types and MACs get no reply, and a failed parse is printed and dropped.
 * close shuts the socket, ending the receive loop, then joins the thread.
 */
private const val GET_CONF = 2
private const val SET_CONF_V1 = 4
private const val SET_CONF_V2 = 10
private const val SET_CONF_V3 = 13
private const val WRONG_PASSWORD_V1: Short = 1
private const val WRONG_PASSWORD_V2: Short = 3

/**
 * One simulated controller: its settings, its password and the reply version it speaks (1, 2 or 3).
 */
class SimulatedController(
    val mac: MacAddress,
    var controllerIp: IpV4Address,
    var mask: IpV4Address,
    var gateway: IpV4Address,
    var serverIp: IpV4Address,
    val platformId: Byte,
    val dataVersion: UByte,
    var dataPort: UShort,
    val serialNumber: SerialNumber,
    val snmpFlags: Int,
    var password: Password,
    var tlv: List<TlvRecord>,
    val version: Int,
)

class ControllerStandIn(
    host: String,
    private val controllers: List<SimulatedController>,
    port: Int = 3303,
) : AutoCloseable {
    private val socket = DatagramSocket(InetSocketAddress(host, port))
    private val worker = thread(isDaemon = true, name = "controller-stand-in") { serve() }

    fun join() = worker.join()

    override fun close() {
        socket.close()
        worker.join()
    }

    private fun serve() {
        val bytes = ByteArray(2048)
        while (true) {
            val datagram = DatagramPacket(bytes, bytes.size)
            try {
                socket.receive(datagram)
            } catch (e: SocketException) {
                return
            }
            val replies = runCatching { answer(Buffer().apply { write(bytes, 0, datagram.length) }) }
                .onFailure { println("Stand-in: malformed request from ${datagram.socketAddress}: $it") }
                .getOrDefault(emptyList())
            replies.forEach { socket.send(DatagramPacket(it, it.size, datagram.socketAddress)) }
        }
    }

    private fun answer(request: Buffer): List<ByteArray> {
        val type = request.readByte().toInt()
        if (type == GET_CONF) return controllers.map { it.getConfReply() }
        if (type != SET_CONF_V1 && type != SET_CONF_V2 && type != SET_CONF_V3) return emptyList()
        val mac = request.readMacAddress()
        val controller = controllers.firstOrNull { it.mac == mac } ?: return emptyList()
        return listOf(controller.setConf(type, request))
    }
}

/**
 * Lays out a V3 reply's TLV part as `ByteString.decrypt` reads it: a little-endian length that
 * counts itself, the records, zero padding to whole 16-byte blocks, all encrypted with [password].
 */
fun encryptReplyTlv(password: Password, tlv: List<TlvRecord>): EncryptResult {
    val records = Buffer().apply { writeTlvRecordList(tlv) }
    val plain = Buffer().apply {
        writeShortLe((records.size + 2).toShort())
        transferFrom(records)
    }.readByteArray()
    return encryptControllerData(plain.copyOf((plain.size + 15) / 16 * 16), password.chars())
}

/** The password as the crypto functions take it: its 16 bytes, zero padding included, as text. */
fun Password.chars() = value.decodeToString().toCharArray()

private fun SimulatedController.getConfReply(): ByteArray = Buffer().apply {
    writeByte(if (version == 1) 3 else if (version == 2) 9 else 12)
    writeMacAddress(mac)
    listOf(controllerIp, mask, gateway, serverIp).forEach { writeIpV4Address(it) }
    writeByte(platformId)
    writeUByte(dataVersion)
    writeUShortLe(dataPort)
    if (version == 2) {
        writeIntLe(snmpFlags)
        writeTlvRecordList(tlv)
    } else if (version == 3) {
        writeSerialNumber(serialNumber)
        writeIntLe(snmpFlags)
        val encrypted = encryptReplyTlv(password, tlv)
        writeHmac(encrypted.hmac)
        writeSalt(encrypted.salt)
        write(encrypted.data.toByteArray())
    }
}.readByteArray()

/**
 * Checks the current password and applies the settings; answers with the status in the reply
 * version that matches the request.
 */
private fun SimulatedController.setConf(type: Int, request: Buffer): ByteArray {
    val addresses = List(4) { request.readIpV4Address() }
    val newPassword: Password
    val dataPort: UShort
    var newTlv = tlv
    if (type == SET_CONF_V3) {
        dataPort = request.readUShortLe()
        val hmac = request.readByteArray(32)
        val salt = request.readByteArray(8)
        val plain = try {
            Buffer().apply { write(decryptControllerData(request.readByteArray(), password.chars(), salt, hmac)) }
        } catch (e: Exception) {
            return statusReply(type, WRONG_PASSWORD_V2)
        }
        val length = plain.readShortLe()
        newPassword = Password(plain.readByteString(16))
        newTlv = Buffer().apply { write(plain, length - 18L) }.readTlvRecordList()
    } else {
        val currentPassword = Password(request.readByteString(16))
        newPassword = Password(request.readByteString(16))
        dataPort = request.readUShortLe()
        if (type == SET_CONF_V2) newTlv = request.readTlvRecordList()
        if (currentPassword != password) {
            return statusReply(type, if (type == SET_CONF_V1) WRONG_PASSWORD_V1 else WRONG_PASSWORD_V2)
        }
    }
    controllerIp = addresses[0]
    mask = addresses[1]
    gateway = addresses[2]
    serverIp = addresses[3]
    this.dataPort = dataPort
    password = newPassword
    tlv = newTlv
    return statusReply(type, 0)
}

private fun statusReply(type: Int, status: Short): ByteArray = Buffer().apply {
    writeByte(if (type == SET_CONF_V1) 5 else 11)
    writeShortLe(status)
    if (type != SET_CONF_V1) writeShortLe(0)
}.readByteArray()

/**
 * Starts a V2 and a V3 controller on the host given as the first argument (loopback by default).
 */
fun main(args: Array<String>) {
    val host = args.getOrElse(0) { "127.0.0.1" }
    val standIn = ControllerStandIn(
        host,
        listOf(
            simulatedController(2, version = 2, password = "v2-password"),
            simulatedController(3, version = 3, password = "v3-password"),
        ),
    )
    println("Controller stand-in listening on $host:3303 (a V2 and a V3 controller)")
    standIn.join()
}

/**
 * Controller number [n] (1-9): MAC 02:00:00:00:00:0n, IP 192.168.1.1n unless [ip] is given, and
 * a host name record "controller-n".
 */
fun simulatedController(n: Int, version: Int, password: String = "secret", ip: String = "192.168.1.1$n") =
    SimulatedController(
        mac = "02:00:00:00:00:0$n".encodeToMacAddress(),
        controllerIp = ip.encodeToIpV4Address(),
        mask = "255.255.255.0".encodeToIpV4Address(),
        gateway = "192.168.1.1".encodeToIpV4Address(),
        serverIp = "192.168.1.2".encodeToIpV4Address(),
        platformId = 112,
        dataVersion = 1u,
        dataPort = 4000u,
        serialNumber = "0000000$n".encodeToSerialNumber(),
        snmpFlags = 0x01,
        password = password.toPassword(),
        tlv = listOf(TlvRecord.HostName("controller-$n")),
        version = version,
    )
