/*
 * Parses a GET_CONF reply from a unicast datagram's byte source using the shared readGetConfReply
 * extension.
 */
package com.dralevel.deviceconfiguration.core.api

import com.dralevel.deviceconfiguration.core.model.Packet
import com.dralevel.deviceconfiguration.core.model.readGetConfReply

import kotlinx.io.Source

/**
 * Reads GET_CONF unicast replies
 */
private object GetConfUnicastReader : (Source) -> Packet.GetConfReply? {

    /**
     * The parsing is the same as the broadcast reader's; a null passes through.
     */
    override fun invoke(source: Source): Packet.GetConfReply? =
        source.readGetConfReply()
}
