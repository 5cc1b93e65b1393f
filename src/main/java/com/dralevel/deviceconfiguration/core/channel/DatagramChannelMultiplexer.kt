/*
 * Fans one datagram endpoint out over a changeable set of channels. Sending copies each outgoing
 * packet to every channel, and receiving merges all channels' incoming datagrams into one flow.
 * Adding or removing a channel replaces the whole list, so a send or a collection keeps the list
 * it read when it started. A failure on one channel is logged and does not stop the others.
 */
package com.dralevel.deviceconfiguration.core.channel

import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import com.github.michaelbull.result.onFailure
import com.dralevel.deviceconfiguration.core.api.Logger
import com.dralevel.deviceconfiguration.core.api.PrintLogger
import io.ktor.network.sockets.Datagram
import java.util.concurrent.CancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.io.Buffer
import kotlinx.io.readByteArray

class DatagramChannelMultiplexer(
    channels: List<DatagramChannel> = listOf(),
    private val logger: Logger = PrintLogger,
) : AbstractDatagramChannel {
    /**
     * Each change assigns a new list rather than mutating the current one, so a reader never sees
     * a half-updated list.
     */
    @Volatile
    private var _channels: List<DatagramChannel> = channels

    fun addChannel(channel: DatagramChannel) {
        _channels = _channels + channel

        logger.trace("Channel ${channel.localAddress} added")
    }

    fun removeChannel(channel: DatagramChannel) {
        _channels = _channels - channel

        logger.trace("Channel ${channel.localAddress} removed")
    }

    override suspend fun send(datagram: Datagram): Result<Unit, Throwable> {
        // Reading the packet consumes it, so its bytes are taken once, and each channel is given
        // its own fresh Buffer built from them.
        val buf = datagram.packet.readByteArray()

        _channels.forEach { channel ->
            val newBuffer =
                Buffer()
                    .also {
                        it.write(buf)
                    }

            val channelName = channel.localAddress?.toString() ?: "unbound"

            logger.trace("Sending datagram to ${datagram.address} through channel $channelName. Buffer size: ${buf.size}")

            channel.send(Datagram(newBuffer, datagram.address)).onFailure {
                logger.warn("Send failed on channel : ${it.localizedMessage}")
            }
        }

        // Returns Ok even if every channel reported a failure, because failures are only logged.
        return Ok(Unit)
    }

    /**
     * The channel list is read when the flow is collected, so a channel added later joins only a
     * new collection.
     */
    override fun receiveAsFlow(): Flow<Datagram> =
        flow {
            val channelFlows =
                _channels
                    .map { channel ->
                        val channelName = channel.localAddress?.toString() ?: "unbound"

                        channel.receiveAsFlow()
                            .onEach { datagram ->
                                logger.trace("Received datagram from ${datagram.address} through channel $channelName")
                            }.catch { e ->
                                if (e is CancellationException) throw e

                                logger.warn("Receive failed on channel $channelName: ${e.localizedMessage}")
                            }
                    }

            if (channelFlows.isNotEmpty()) {
                channelFlows
                    .reduce { channelFlow1, channelFlow2 ->
                        merge(channelFlow1, channelFlow2)
                    }.collect { datagram -> emit(datagram) }
            } else {
                // With no channels, the flow suspends until it is cancelled instead of completing.
                awaitCancellation()
            }
        }
}
