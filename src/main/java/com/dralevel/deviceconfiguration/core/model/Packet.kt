/*
 * Models the packets exchanged with the device to read and write its network configuration as one
 * sealed hierarchy: a GetConf request answered by a GetConfReply, and a SetConf request answered
 * by a SetConfReply. Each of these comes in numbered versions. The versions share the members of
 * their sealed interface and add their own fields, from plain TLV lists in V2 to encrypted TLV
 * bytes with hmac and salt in V3. kotlinx.serialization encodes the types polymorphically, using
 * the SerialName strings as discriminators and the named custom serializers for addresses,
 * passwords, serial numbers, keys and raw bytes.
 */
package com.dralevel.deviceconfiguration.core.model

import kotlinx.io.bytestring.ByteString
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Polymorphic base for all typed packet definitions exchanged with the device.
 *
 * Sealed, so kotlinx.serialization finds every subtype for polymorphic encoding without a
 * hand-written serializers module. SerialName values act as type discriminators; renaming one breaks
 * decoding of already serialized packets.
 */
@Serializable
@SerialName("Packet")
sealed interface Packet {

    /** Configuration request; on the wire it is just its type byte. */
    @Serializable
    @SerialName("Packet.GetConf")
    data object GetConf : Packet

    // region Packet.GetConfReply

    /** GetConf reply */
    @Serializable
    @SerialName("Packet.GetConfReply")
    sealed interface GetConfReply : Packet {
        /**
         * These five network fields are non-null in every version, so any GetConfReply can be read
         * for addressing without first checking which version it is.
         */
        val mac: MacAddress
        val controllerIp: IpV4Address
        val mask: IpV4Address
        val gateway: IpV4Address
        val serverIp: IpV4Address
        /**
         * Null is possible only in V1, whose constructor takes it as optional; V2 and V3 override
         * it with a non-null BranchId, so matching on those versions removes the null check.
         */
        val platformId: BranchId?

        /**
         * Nullable here although V3 overrides both as non-null, so code holding only a
         * GetConfReply must handle null.
         */
        val extraDataVersion: UByte?
        val dataPort: UShort?

        // Carries the device's network settings and its optional platform, data version and data port values.
        @Serializable
        @SerialName("Packet.GetConfReply.V1")
        data class V1 internal constructor(
            @Serializable(with = MacAddressSerializer::class)
            override val mac: MacAddress,
            @Serializable(with = IpV4AddressSerializer::class)
            override val controllerIp: IpV4Address,
            @Serializable(with = IpV4AddressSerializer::class)
            override val mask: IpV4Address,
            @Serializable(with = IpV4AddressSerializer::class)
            override val gateway: IpV4Address,
            @Serializable(with = IpV4AddressSerializer::class)
            override val serverIp: IpV4Address,
            override val platformId: BranchId?,
            override val extraDataVersion: UByte?,
            override val dataPort: UShort?,
        ) : GetConfReply

        /**
         * Reply to the configuration request, packet version 2.
         *
         * ConsistentCopyVisibility makes copy() as internal as the constructor, so code outside
         * this module cannot build or copy instances directly.
         */
        @Serializable
        @SerialName("Packet.GetConfReply.V2")
        @ConsistentCopyVisibility
        data class V2 internal constructor(
            override val mac: MacAddress,
            override val controllerIp: IpV4Address,
            override val mask: IpV4Address,
            override val gateway: IpV4Address,
            override val serverIp: IpV4Address,
            override val platformId: BranchId,
            override val extraDataVersion: UByte,
            override val dataPort: UShort,
            val snmpFlagsCapabilities: SnmpFlagsCapabilities,
            val tlv: List<TlvRecord>,
        ) : GetConfReply

        /**
         * Reply to the configuration request, packet version 3. It carries its TLV part as raw
         * bytes with hmac and salt, unlike V2's parsed list.
         */
        @Serializable
        @SerialName("Packet.GetConfReply.V3")
        @ConsistentCopyVisibility
        data class V3 internal constructor(
            @Serializable(with = MacAddressSerializer::class)
            override val mac: MacAddress,
            @Serializable(with = IpV4AddressSerializer::class)
            override val controllerIp: IpV4Address,
            @Serializable(with = IpV4AddressSerializer::class)
            override val mask: IpV4Address,
            @Serializable(with = IpV4AddressSerializer::class)
            override val gateway: IpV4Address,
            @Serializable(with = IpV4AddressSerializer::class)
            override val serverIp: IpV4Address,
            override val platformId: BranchId,
            override val extraDataVersion: UByte,
            override val dataPort: UShort,
            /** Device serial number. */
            @Serializable(with = SerialNumberSerializer::class)
            val serialNumber: SerialNumber,
            val snmpFlagsCapabilities: SnmpFlagsCapabilities,
            @Serializable(with = HmacSerializer::class)
            val hmac: Hmac,
            @Serializable(with = SaltSerializer::class)
            val salt: Salt,
            /**
             * Packet encrypted TLV part
             */
            @Serializable(with = ByteStringSerializer::class)
            val encryptedTlv: ByteString,
        ) : GetConfReply
    }

    // endregion

    /**
     * Configuration packet sent to the device.
     */
    @Serializable
    @SerialName("Packet.SetConf")
    sealed interface SetConf : Packet {
        /**
         * These abstract members are not encoded themselves; only the properties of each
         * implementing class are.
         */
        val mac: MacAddress
        /**
         * Only fields that every SetConf version carries are declared here. The passwords live in
         * V1 and V2 alone because V3 has none, so code that needs them must match on the concrete
         * version.
         */
        val controllerIp: IpV4Address
        val mask: IpV4Address
        val gateway: IpV4Address
        val serverIp: IpV4Address
        /**
         * Non-null in all three SetConf versions, unlike dataPort on GetConfReply, which V1 of
         * that reply may leave null.
         */
        val dataPort: UShort

        // Network settings of the device together with its current and new password.
        @SerialName("Packet.SetConf.V1")
        @Serializable
        data class V1(
            @Serializable(with = MacAddressSerializer::class)
            override val mac: MacAddress,
            @Serializable(with = IpV4AddressSerializer::class)
            override val controllerIp: IpV4Address,
            @Serializable(with = IpV4AddressSerializer::class)
            override val mask: IpV4Address,
            @Serializable(with = IpV4AddressSerializer::class)
            override val gateway: IpV4Address,
            @Serializable(with = IpV4AddressSerializer::class)
            override val serverIp: IpV4Address,
            @Serializable(with = PasswordSerializer::class)
            val currentPassword: Password,
            @Serializable(with = PasswordSerializer::class)
            val newPassword: Password,
            override val dataPort: UShort,
        ) : SetConf

        /**
         * SetConf variant carrying a MAC address, network addresses, current and new passwords,
         * a data port and a list of TLV records.
         *
         * V2 carries both passwords and the TLV list as plain fields, whereas V3 holds TLV only as
         * encrypted bytes alongside an hmac and salt.
         */
        @Serializable
        @SerialName("Packet.SetConf.V2")
        data class V2(
            @Serializable(with = MacAddressSerializer::class)
            override val mac: MacAddress,
            @Serializable(with = IpV4AddressSerializer::class)
            override val controllerIp: IpV4Address,
            @Serializable(with = IpV4AddressSerializer::class)
            override val mask: IpV4Address,
            @Serializable(with = IpV4AddressSerializer::class)
            override val gateway: IpV4Address,
            @Serializable(with = IpV4AddressSerializer::class)
            override val serverIp: IpV4Address,
            @Serializable(with = PasswordSerializer::class)
            val currentPassword: Password,
            @Serializable(with = PasswordSerializer::class)
            val newPassword: Password,
            override val dataPort: UShort,
            val tlv: List<TlvRecord>,
        ) : SetConf

        /**
         * Version 3 of the 'SetConf' packet format.
         *
         * The constructor is internal, so code outside this module cannot build a V3 directly.
         */
        @Serializable
        @SerialName("Packet.SetConf.V3")
        @ConsistentCopyVisibility
        data class V3 internal constructor(
            @Serializable(with = MacAddressSerializer::class)
            override val mac: MacAddress,
            @Serializable(with = IpV4AddressSerializer::class)
            override val controllerIp: IpV4Address,
            @Serializable(with = IpV4AddressSerializer::class)
            override val mask: IpV4Address,
            @Serializable(with = IpV4AddressSerializer::class)
            override val gateway: IpV4Address,
            @Serializable(with = IpV4AddressSerializer::class)
            override val serverIp: IpV4Address,
            override val dataPort: UShort,
            @Serializable(with = HmacSerializer::class)
            val hmac: Hmac,
            @Serializable(with = SaltSerializer::class)
            val salt: Salt,
            @Serializable(with = ByteStringSerializer::class)
            val encryptedTlv: ByteString,
        ) : SetConf {

            /**
             * Lists hmac, salt and encryptedTlv too, after the addresses and port.
             */
            override fun toString(): String =
                "V3(mac=$mac, controllerIp=$controllerIp, mask=$mask, gateway=$gateway, serverIp=$serverIp, " +
                    "dataPort=$dataPort, hmac=$hmac, salt=$salt, encryptedTlv=$encryptedTlv)"

            /**
             * Folds the same nine fields that equals compares, in declaration order, so equal
             * packets always hash alike. Int overflow from the repeated multiply by 31 wraps
             * silently and is harmless.
             */
            override fun hashCode(): Int {
                // Seeds the result with mac's hash, then each step multiplies by 31 and adds the
                // next field's hash. For example, if mac hashed to 1 and controllerIp to 2, the
                // result after the next line would be 1 * 31 + 2 = 33.
                var result = mac.hashCode()
                result = result * 31 + controllerIp.hashCode()
                result = result * 31 + mask.hashCode()
                result = result * 31 + gateway.hashCode()
                result = result * 31 + serverIp.hashCode()
                // dataPort is folded after the four addresses and before hmac, matching the field
                // order used by toString and equals.
                result = result * 31 + dataPort.hashCode()
                // Any field hashed here must also be compared in equals; otherwise two packets
                // that equals treats as equal could produce different hashes.
                result = result * 31 + hmac.hashCode()
                result = result * 31 + salt.hashCode()
                result = result * 31 + encryptedTlv.hashCode()
                return result
            }

            /**
             * Compares all nine fields, including hmac, salt and encryptedTlv, so two
             * packets with the same addresses and port still differ if any of those do. V3 is
             * final, so the `is` check keeps equality symmetric.
             */
            override fun equals(other: Any?): Boolean {
                // The same instance returns true at once, before any field is compared.
                if (this === other) return true
                // Besides rejecting null and other types, this check smart-casts other to V3, so
                // the field reads below compile without an explicit cast.
                if (other !is V3) return false

                // When adding a field, compare it here and hash it in hashCode as well.
                if (mac != other.mac) return false
                // Each check returns false on its first mismatch, so later fields are not compared
                // once one differs.
                if (controllerIp != other.controllerIp) return false
                if (mask != other.mask) return false
                if (gateway != other.gateway) return false
                if (serverIp != other.serverIp) return false
                if (dataPort != other.dataPort) return false
                // The order of these checks only decides which mismatch returns first; the outcome
                // is the same in any order.
                if (hmac != other.hmac) return false
                if (salt != other.salt) return false
                if (encryptedTlv != other.encryptedTlv) return false

                // Reached only when all nine fields match.
                return true
            }

            /**
             * This companion is empty so extension functions can be called as V3.name().
             */
            companion object
        }
    }

    /**
     * SerialName strings are the serialized type tags; changing one breaks decoding of existing
     * data.
     */
    @Serializable
    @SerialName("Packet.SetConfReply")
    sealed interface SetConfReply : Packet {

        /**
         * Declared with the base SetConfStatus type. V1 and V2 narrow it to SetConfStatus.V1 and
         * SetConfStatus.V2, so code holding only a SetConfReply sees the wider type and must match
         * on the version to get the narrow one.
         */
        val result: SetConfStatus

        /**
         * Makes copy() internal like the constructor, so other modules cannot build replies
         * through copy either.
         */
        @Serializable
        @SerialName("Packet.SetConfReply.V1")
        @ConsistentCopyVisibility
        data class V1 internal constructor(override val result: SetConfStatus.V1) : SetConfReply

        /**
         * The version 2 reply pairs a SetConfStatus.V2 result with a list of Error values, and
         * nothing here stops that list from being empty. Like V1, its constructor and copy are
         * internal, so only this module builds or copies it.
         */
        @Serializable
        @SerialName("Packet.SetConfReply.V2")
        @ConsistentCopyVisibility
        data class V2 internal constructor(
            override val result: SetConfStatus.V2,
            val errors: List<Error>,
        ) : SetConfReply
    }
}
