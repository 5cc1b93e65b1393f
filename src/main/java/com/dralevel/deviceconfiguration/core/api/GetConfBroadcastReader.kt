/*
 * Parses a GET_CONF reply from a broadcast datagram's byte source using the shared
 * readGetConfReply extension.
 */
package com.dralevel.deviceconfiguration.core.api

import com.dralevel.deviceconfiguration.core.model.Packet
import com.dralevel.deviceconfiguration.core.model.readGetConfReply

import kotlinx.io.Source

/**
 * Reads GET_CONF broadcast replies
 */
private object GetConfBroadcastReader : (Source) -> Packet.GetConfReply? {

    /**
     * A null result passes straight through to the caller.
     */
    override fun invoke(source: Source): Packet.GetConfReply? =
        source.readGetConfReply()
}
