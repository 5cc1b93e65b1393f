/*
 * Decodes the capability flags from a stream by reading a four-byte little-endian int and testing
 * five low bits against the byte masks below.
 */
@file:JvmName("SnmpFlagsCapabilitiesKt")

package com.dralevel.deviceconfiguration.core.model

import kotlinx.io.Source
import kotlinx.io.readIntLe

const val STATIC_DNS_SERVERS_MASK: Byte = 0x10
const val SNMP_TRAPS_MASK: Byte = 0x08
const val SNMP_MASK: Byte = 0x04
const val SERVER_IP_FROM_DHCP_MASK: Byte = 0x02
const val DHCP_MASK: Byte = 0x01

fun Source.readSnmpFlagsCapabilities(): SnmpFlagsCapabilities {
	val rawFlags = readIntLe()
	// Any higher bits are ignored; for example 0x15 gives staticDnsServers, snmp and dhcp true,
	// and the other two false.
	return SnmpFlagsCapabilities(
		staticDnsServers = rawFlags and STATIC_DNS_SERVERS_MASK.toInt() != 0,
		snmpTraps = rawFlags and SNMP_TRAPS_MASK.toInt() != 0,
		snmp = rawFlags and SNMP_MASK.toInt() != 0,
		serverIpFromDhcp = rawFlags and SERVER_IP_FROM_DHCP_MASK.toInt() != 0,
		dhcp = rawFlags and DHCP_MASK.toInt() != 0,
	)
}
