/*
 * Holds five capability switches, each true when its bit was set in the raw flags the reader
 * decodes.
 */
package com.dralevel.deviceconfiguration.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("SnmpFlagsCapabilities")
data class SnmpFlagsCapabilities(
	val staticDnsServers: Boolean,
	val snmpTraps: Boolean,
	val snmp: Boolean,
	val serverIpFromDhcp: Boolean,
	val dhcp: Boolean,
)
