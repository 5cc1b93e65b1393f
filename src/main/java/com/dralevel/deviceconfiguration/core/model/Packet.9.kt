package com.dralevel.deviceconfiguration.core.model

import kotlinx.io.bytestring.ByteString
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Polymorphic base for all typed packet definitions exchanged with the device.
 */
@Serializable
@SerialName("Packet")
public sealed interface Packet {

    /**
     * Configuration packet sent to the device.
     */
    @Serializable
    @SerialName("Packet.SetConf")
    public sealed interface SetConf : Packet {

        /**
         * Version 3 of the 'SetConf' packet format.
         */
        @Serializable
        @SerialName("Packet.SetConf.V3")
        public class V3 private constructor(
            @Serializable(with = MacAddressSerializer::class)
            public val mac: MacAddress,
            @Serializable(with = IpV4AddressSerializer::class)
            public val controllerIp: IpV4Address,
            @Serializable(with = IpV4AddressSerializer::class)
            public val mask: IpV4Address,
            @Serializable(with = IpV4AddressSerializer::class)
            public val gateway: IpV4Address,
            @Serializable(with = IpV4AddressSerializer::class)
            public val serverIp: IpV4Address,
            public val dataPort: UShort,
            @Serializable(with = HmacSerializer::class)
            private val hmac: Hmac,
            @Serializable(with = SaltSerializer::class)
            private val salt: Salt,
            @Serializable(with = ByteStringSerializer::class)
            private val encryptedTlv: ByteString,
        ) : SetConf {

            /**
             * Lists the private hmac, salt and encryptedTlv too, since they have no public
             * getters.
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
                var result = mac.hashCode()
                result = result * 31 + controllerIp.hashCode()
                result = result * 31 + mask.hashCode()
                result = result * 31 + gateway.hashCode()
                result = result * 31 + serverIp.hashCode()
                result = result * 31 + dataPort.hashCode()
                result = result * 31 + hmac.hashCode()
                result = result * 31 + salt.hashCode()
                result = result * 31 + encryptedTlv.hashCode()
                return result
            }

            /**
             * Compares all nine fields, including the private hmac, salt and encryptedTlv, so two
             * packets with the same addresses and port still differ if any of those do. V3 is
             * final, so the `is` check keeps equality symmetric.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is V3) return false

                // When adding a field, compare it here and hash it in hashCode as well.
                if (mac != other.mac) return false
                if (controllerIp != other.controllerIp) return false
                if (mask != other.mask) return false
                if (gateway != other.gateway) return false
                if (serverIp != other.serverIp) return false
                if (dataPort != other.dataPort) return false
                if (hmac != other.hmac) return false
                if (salt != other.salt) return false
                if (encryptedTlv != other.encryptedTlv) return false

                return true
            }
        }
    }
}
