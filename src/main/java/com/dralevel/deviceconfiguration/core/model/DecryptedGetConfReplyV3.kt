/*
 * Holds a V3 configuration reply with its TLV records in decrypted form, built by the decrypt
 * extension from an encrypted reply. Every field but the TLV list is copied over unchanged, the
 * encrypted TLV is decrypted with the password, salt and hmac, and any exception thrown on the way
 * becomes an error Result.
 */
package com.dralevel.deviceconfiguration.core.model

import com.github.michaelbull.result.Result
import com.github.michaelbull.result.runCatching
import com.dralevel.deviceconfiguration.core.crypto.decrypt
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The internal constructor, and through ConsistentCopyVisibility the copy function too, are hidden
 * outside the module.
 */
@Serializable
@SerialName("DecryptedGetConfReplyV3")
@ConsistentCopyVisibility
data class DecryptedGetConfReplyV3 internal constructor(
    val mac: MacAddress,
    val controllerIp: IpV4Address,
    val mask: IpV4Address,
    val gateway: IpV4Address,
    val serverIp: IpV4Address,
    val platformId: BranchId,
    val extraDataVersion: UByte,
    val dataPort: UShort,
    val serialNumber: SerialNumber,
    val snmpFlagsCapabilities: SnmpFlagsCapabilities,
    val tlv: List<TlvRecord>,
)

fun Packet.GetConfReply.V3.decrypt(
    password: String,
): Result<DecryptedGetConfReplyV3, Throwable> = runCatching {
    DecryptedGetConfReplyV3(
        mac = mac,
        controllerIp = controllerIp,
        mask = mask,
        gateway = gateway,
        serverIp = serverIp,
        platformId = platformId,
        extraDataVersion = extraDataVersion,
        dataPort = dataPort,
        serialNumber = serialNumber,
        snmpFlagsCapabilities = snmpFlagsCapabilities,
        tlv = encryptedTlv.decrypt(
            password.toPasswordUnsafe().value,
            salt.value,
            hmac.value,
        ),
    )
}
