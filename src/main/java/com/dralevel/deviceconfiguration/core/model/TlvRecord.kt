package com.dralevel.deviceconfiguration.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A closed set of known TLV record types.
 */
@Serializable
@SerialName("TlvRecord")
public sealed interface TlvRecord {

    /** SNMPv3 username. */
    @Serializable
    @SerialName("TlvRecord.SnmpUserName")
    public data class SnmpUserName(val value: String) : TlvRecord

    /** SNMPv3 authentication password. */
    @Serializable
    @SerialName("TlvRecord.SnmpAuthPassword")
    public data class SnmpAuthPassword(val value: String) : TlvRecord

    /** SNMPv3 encryption (privacy) password. */
    @Serializable
    @SerialName("TlvRecord.SnmpPrivPassword")
    public data class SnmpPrivPassword(val value: String) : TlvRecord

    /** Destination IP address for SNMP traps. */
    @Serializable
    @SerialName("TlvRecord.SnmpTrapAddress")
    public data class SnmpTrapAddress(val value: IpV4Address) : TlvRecord

    /** Device serial number. */
    @Serializable
    @SerialName("TlvRecord.SerialNumber")
    public data class SerialNumber(val value: com.dralevel.deviceconfiguration.core.model.SerialNumber) : TlvRecord

    /** Host name. */
    @Serializable
    @SerialName("TlvRecord.HostName")
    public data class HostName(val value: String) : TlvRecord

    /** Vendor class identifier. */
    @Serializable
    @SerialName("TlvRecord.VendorClass")
    public data class VendorClass(val value: String) : TlvRecord

    /** User class. */
    @Serializable
    @SerialName("TlvRecord.UserClass")
    public data class UserClass(val value: String) : TlvRecord

    /** Server domain name. */
    @Serializable
    @SerialName("TlvRecord.ServerDomainName")
    public data class ServerDomainName(val value: String) : TlvRecord

    /**
     * DNS server addresses. At most 4 entries.
     */
    @Serializable
    @SerialName("TlvRecord.DnsServer")
    public data class DnsServer(val value: List<IpV4Address>) : TlvRecord {
        /**
         * The check sits in init, so it covers every instance, including one decoded by
         * kotlinx.serialization: a decoded list that is too long fails decoding instead of
         * producing a DnsServer.
         */
        init {
            // Accepts 0 to 4 entries. An empty list passes, and duplicate addresses are not
            // rejected. Five addresses make require throw IllegalArgumentException with the
            // message ending "got 5".
            require(value.size <= 4) {
                "DNS server list exceeds maximum of 4 servers, got ${value.size}"
            }
        }
    }

    /** SNMP, SNMP traps, DHCP and DNS flags. */
    @Serializable
    @SerialName("TlvRecord.SnmpFlags")
    public data class SnmpFlags(
        val staticDnsServers: Boolean,
        val snmpTraps: Boolean,
        val snmp: Boolean,
        val serverIpFromDhcp: Boolean,
        val dhcp: Boolean,
    ) : TlvRecord

    /** Ethernet port disable flags. */
    @Serializable
    @SerialName("TlvRecord.EthPorts")
    public data class EthPorts(
        val port0Disabled: Boolean,
        val port1Disabled: Boolean,
    ) : TlvRecord
}
