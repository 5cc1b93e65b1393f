package com.dralevel.deviceconfiguration.core.api

import com.dralevel.deviceconfiguration.core.model.Packet
import com.dralevel.deviceconfiguration.core.model.writePacket

import kotlinx.io.Buffer

private const val LOCAL_BROADCAST_ADDRESS = "255.255.255.255"

private const val CONFIGURATION_PORT = 3303

/**
 * Writes the packet into a new Buffer, which is then read as a Source.
 */
private fun Packet.asSource(): Buffer = Buffer().also { writePacket(it, this) }
