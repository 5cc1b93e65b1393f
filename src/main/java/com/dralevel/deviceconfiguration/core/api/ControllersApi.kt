/*
 * Sends configuration request packets over a shared datagram channel to controllers on port 3303,
 * either broadcast or to one resolved host, and turns their replies into Results. Each public
 * method encodes a Packet into a Buffer and sends it. Only if sending succeeds does it read the
 * channel's receive flow through receiveMultiple or receiveSingle. Send and receive happen under
 * one mutex, so exchanges run one at a time. Failures come back as NetworkError, while coroutine
 * cancellation is rethrown.
 */
package com.dralevel.deviceconfiguration.core.api

import com.github.michaelbull.result.Result
import com.github.michaelbull.result.andThen
import com.github.michaelbull.result.map
import com.github.michaelbull.result.mapError
import com.github.michaelbull.result.runCatching
import com.dralevel.deviceconfiguration.core.channel.AbstractDatagramChannel
import com.dralevel.deviceconfiguration.core.model.Packet
import com.dralevel.deviceconfiguration.core.model.SetConfStatus
import com.dralevel.deviceconfiguration.core.model.readGetConfReply
import com.dralevel.deviceconfiguration.core.model.readSetConfReply
import com.dralevel.deviceconfiguration.core.model.writePacket
import io.ktor.network.sockets.Datagram
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.SocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.io.Buffer
import kotlinx.io.Source
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.CancellationException
import kotlin.time.Duration

/**
 * Limited IPv4 broadcast address, which reaches hosts on the local network segment.
 */
internal const val LOCAL_BROADCAST_ADDRESS = "255.255.255.255"

/**
 * Destination port of every request that ControllersApi sends.
 */
internal const val CONFIGURATION_PORT = 3303

/**
 * Serializes the packet into a new Buffer that becomes the datagram payload.
 */
private fun Packet.asSource(): Buffer = Buffer().also { it.writePacket(this) }

class ControllersApi(
    private val channel: AbstractDatagramChannel,
    private val configuration: Configuration = Configuration(),
) {
    /**
     * Held from the send until the reply is read, so concurrent calls cannot interleave on the
     * channel and consume each other's replies.
     */
    private val mutex = Mutex()

    /**
     * Discovery gathers every reply parsed as GetConfReply during discoverDelay. Reaching the
     * delay is not an error, so an empty list is still a success. Replies that share a mac
     * collapse to the first one received.
     */
    suspend fun getConfigurationBroadcast(): Result<List<Packet.GetConfReply>, NetworkError> {
        val source = Packet.GetConf.asSource()
        val address = InetSocketAddress(configuration.broadcastAddress, CONFIGURATION_PORT)
        val datagram = Datagram(source, address)

        return mutex.withLock {
            // A failed send yields Unknown and skips receiving, because andThen runs the receive
            // only on success.
            channel.send(datagram)
                .mapError { NetworkError.Unknown(it) }
                .andThen {
                    receiveMultiple(configuration.discoverDelay) {
                        it.readGetConfReply()
                    }
                }
                .map { it.distinctBy(Packet.GetConfReply::mac) }
        }
    }

    /**
     * Waits up to replyTimeout for the first GetConfReply whose sender equals the resolved
     * address; if none arrives the result is Timeout.
     */
    suspend fun getConfigurationUnicast(hostname: String): Result<Packet.GetConfReply, NetworkError> {
        val source = Packet.GetConf.asSource()
        // Resolving the hostname may block, so it runs on the IO dispatcher
        val address = withContext(Dispatchers.IO) { InetSocketAddress(hostname, CONFIGURATION_PORT) }
        val datagram = Datagram(source, address)

        return mutex.withLock {
            // An UnresolvedAddressException from sending becomes UnresolvedAddress; any other send
            // failure becomes Unknown.
            channel.send(datagram)
                .mapError { ex ->
                    when (ex) {
                        is UnresolvedAddressException -> NetworkError.UnresolvedAddress
                        else -> NetworkError.Unknown(ex)
                    }
                }
                .andThen {
                    receiveSingle(
                        timeout = configuration.replyTimeout,
                        function = Source::readGetConfReply,
                        filter = { it == address },
                    )
                }
        }
    }

    /**
     * Returns the first SetConfReply from any sender within replyTimeout. With ignoreBusy true,
     * only V2 replies whose status is BUSY are skipped, and V1 replies always pass. Example: a
     * V2.BUSY reply followed by a V2 reply with another status yields the second one.
     */
    suspend fun setConfigurationBroadcast(
        value: Packet.SetConf,
        ignoreBusy: Boolean = true,
    ): Result<Packet.SetConfReply, NetworkError> {
        val source = value.asSource()
        val address = InetSocketAddress(configuration.broadcastAddress, CONFIGURATION_PORT)
        val datagram = Datagram(source, address)

        return mutex.withLock {
            channel.send(datagram)
                .mapError { NetworkError.Unknown(it) }
                .andThen {
                    // With ignoreBusy false the first clause is already true, so every parsed
                    // reply passes.
                    receiveSingle(
                        timeout = configuration.replyTimeout,
                        function = { it.readSetConfReply() },
                        resultFilter = {
                            !ignoreBusy || it.result is SetConfStatus.V1 || it.result != SetConfStatus.V2.BUSY
                        }
                    )
                }
        }
    }

    /**
     * Works like setConfigurationBroadcast, but sends to the resolved host and counts only replies
     * whose sender equals that address.
     */
    suspend fun setConfigurationUnicast(
        value: Packet.SetConf,
        hostname: String,
        ignoreBusy: Boolean = true,
    ): Result<Packet.SetConfReply, NetworkError> {
        val source = value.asSource()
        // Resolving the hostname may block, so it runs on the IO dispatcher
        val address = withContext(Dispatchers.IO) { InetSocketAddress(hostname, CONFIGURATION_PORT) }
        val datagram = Datagram(source, address)

        return mutex.withLock {
            channel.send(datagram)
                .mapError { ex ->
                    when (ex) {
                        is UnresolvedAddressException -> NetworkError.UnresolvedAddress
                        else -> NetworkError.Unknown(ex)
                    }
                }
                .andThen {
                    receiveSingle(
                        timeout = configuration.replyTimeout,
                        function = { it.readSetConfReply() },
                        filter = { it == address },
                        resultFilter = {
                            !ignoreBusy || it.result is SetConfStatus.V1 || it.result != SetConfStatus.V2.BUSY
                        },
                    )
                }
        }
    }

    /**
     * Collects parsed packets until the timeout, dropping empty payloads and packets that the
     * parser maps to null.
     */
    private suspend fun <T> receiveMultiple(
        timeout: Duration,
        function: (Source) -> T?,
    ): Result<List<T>, NetworkError> = runCatching {
        val result = mutableListOf<T>()

        // The timeout ends collection without failing, and items appended before it stay in
        // result.
        withTimeoutOrNull(timeout) {
            channel.receiveAsFlow()
                .filter { !it.packet.exhausted() }
                .map { it.packet }
                .mapNotNull(function)
                .collect { result += it }
        }

        result
    }.mapError { ex ->
        when (ex) {
            is CancellationException -> throw ex
            else -> NetworkError.Unknown(ex)
        }
    }

    /**
     * Returns the first packet that passes, in this order, the sender filter, a non-empty check,
     * parsing and resultFilter.
     */
    private suspend fun <T> receiveSingle(
        timeout: Duration,
        function: (Source) -> T?,
        filter: (address: SocketAddress) -> Boolean = { true },
        resultFilter: (T) -> Boolean = { true },
    ): Result<T, NetworkError> = runCatching {
        // withTimeout throws TimeoutCancellationException, a subclass of CancellationException. It
        // must be matched before the general case, or a timeout would be rethrown instead of
        // becoming Timeout.
        withTimeout(timeout) {
            channel.receiveAsFlow()
                .filter { filter(it.address) }
                .filter { !it.packet.exhausted() }
                .map { it.packet }
                .mapNotNull(function)
                .filter { resultFilter(it) }
                .first()
        }
    }.mapError { ex ->
        when (ex) {
            is TimeoutCancellationException -> NetworkError.Timeout
            is CancellationException -> throw ex
            else -> NetworkError.Unknown(ex)
        }
    }

}
