/*
 * Builds the V3 set-configuration packet by encrypting only the TLV list and copying the network
 * fields across unchanged.
 */
@file:JvmName("DecryptedSetConfV3Kt")

package com.dralevel.deviceconfiguration.core.model

import com.github.michaelbull.result.Result
import com.github.michaelbull.result.runCatching
import com.dralevel.deviceconfiguration.core.crypto.encrypt

/**
 * Any exception from password conversion or encryption becomes an error Result instead of being
 * thrown.
 */
fun DecryptedSetConfV3.encrypt(currentPassword: String): Result<Packet.SetConf.V3, Throwable> = runCatching {
    val encryptData = tlv.encrypt(
        currentPassword = currentPassword.toPasswordUnsafe().value,
        newPassword = newPassword.toPassword(),
    )

    // The hmac, salt and ciphertext come from one encrypt call and belong together.
    Packet.SetConf.V3(
        mac = this.mac,
        controllerIp = this.controllerIp,
        mask = this.mask,
        gateway = this.gateway,
        serverIp = this.serverIp,
        dataPort = this.dataPort,
        hmac = encryptData.hmac,
        salt = encryptData.salt,
        encryptedTlv = encryptData.data,
    )
}
