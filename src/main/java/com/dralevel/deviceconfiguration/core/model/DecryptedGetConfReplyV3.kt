package com.dralevel.deviceconfiguration.core.model

import com.github.michaelbull.result.Result
import com.github.michaelbull.result.runCatching
import com.dralevel.deviceconfiguration.core.crypto.decrypt

/**
 * Only tlv is decrypted, using salt and hmac from the reply, and the other fields are copied
 * unchanged. Anything thrown inside, including a failed decrypt, is returned as an Err.
 */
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
            password.toPasswordUnsafe(),
            salt,
            hmac,
        ),
    )
}
