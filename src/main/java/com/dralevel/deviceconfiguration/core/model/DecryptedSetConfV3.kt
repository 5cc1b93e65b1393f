/*
 * Holds the plaintext of a version-3 set-configuration request, with each address field encoded
 * through its own serializer and the TLV records not yet encrypted.
 */
package com.dralevel.deviceconfiguration.core.model

import dev.datlag.sekret.Secret
import kotlinx.serialization.Serializable

/**
 * newPassword never reaches the packet directly; encrypt uses it only as a key input for the TLV
 * encryption.
 */
@Serializable
data class DecryptedSetConfV3(
    @Serializable(MacAddressSerializer::class)
    val mac: MacAddress,
    @Serializable(IpV4AddressSerializer::class)
    val controllerIp: IpV4Address,
    @Serializable(IpV4AddressSerializer::class)
    val mask: IpV4Address,
    @Serializable(IpV4AddressSerializer::class)
    val gateway: IpV4Address,
    @Serializable(IpV4AddressSerializer::class)
    val serverIp: IpV4Address,
    val dataPort: UShort,
    @Secret
    val newPassword: String,
    val tlv: List<TlvRecord>,
)
