package com.dralevel.deviceconfiguration.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Explicit serial names keep the V1 and V2 tags apart and independent of class names.
 */
@Serializable
@SerialName("SetConfStatus")
sealed interface SetConfStatus {
    @SerialName("SetConfStatus.V1")
    enum class V1 : SetConfStatus {
        OK,
        WRONG_PASSWORD,
        UNKNOWN,
    }

    @SerialName("SetConfStatus.V2")
    enum class V2 : SetConfStatus {
        OK,
        BUSY,
        INVALID_TLV_CONFIG,
        WRONG_PASSWORD,
        MISSING_SNMP_USERNAME,
        SNMP_USERNAME_TOO_BIG,
        MISSING_SNMP_AUTH_PASSWORD,
        SNMP_AUTH_PASSWORD_TOO_BIG,
        MISSING_SNMP_PRIV_PASSWORD,
        SNMP_PRIV_PASSWORD_TOO_BIG,
        INVALID_SNMP_AUTH_ALGO,
        INVALID_SNMP_PRIV_ALGO,
        INVALID_SNMP_TRAP_SERVER_IP_SIZE,
        UNKNOWN,
    }
}
