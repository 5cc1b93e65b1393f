/*
 * Maps the little-endian 16-bit status code of a set-configuration reply onto one enum per
 * protocol version, both under a serializable sealed interface. Each reader takes exactly two
 * bytes from the source and switches on the signed value. A code with no constant falls to UNKNOWN
 * instead of failing. V2 leaves a gap between 0x03 and 0x10.
 */
package com.dralevel.deviceconfiguration.core.model

import kotlinx.io.Source
import kotlinx.io.readShortLe
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Explicit serial names keep the V1 and V2 tags apart and independent of class names.
 *
 * V1 and V2 assign different numbers to the same status: wrong password is 0x01 in V1 but 0x03 in
 * V2, where 0x01 means BUSY. Decode with the reader that matches the protocol version.
 */
@Serializable
@SerialName("SetConfStatus")
sealed interface SetConfStatus {
    @SerialName("SetConfStatus.V1")
    enum class V1 : SetConfStatus {
        OK,
        WRONG_PASSWORD,
        /**
         * Catch-all for every code other than 0x00 and 0x01, V2-only values included.
         */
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
        /**
         * Returned for any code without a constant, such as 0x04 through 0x0F or anything above
         * 0x18.
         */
        UNKNOWN,
    }
}

/**
 * V1 knows only these two codes.
 */
private const val SET_CONF_V1_STATUS_OK: Short = 0x00
private const val SET_CONF_V1_STATUS_WRONG_PASSWORD: Short = 0x01

fun Source.readSetConfStatusV1(): SetConfStatus.V1 {
	// The low byte comes first, so bytes 01 00 give 0x0001, WRONG_PASSWORD, while 00 01 give
	// 0x0100 and fall to UNKNOWN.
	return when (readShortLe()) {
		SET_CONF_V1_STATUS_OK -> SetConfStatus.V1.OK
		SET_CONF_V1_STATUS_WRONG_PASSWORD -> SetConfStatus.V1.WRONG_PASSWORD
		else -> SetConfStatus.V1.UNKNOWN
	}
}

/**
 * The constants are Short so the when compares them directly with what readShortLe returns.
 */
private const val SET_CONF_V2_STATUS_OK: Short = 0x00
private const val SET_CONF_V2_STATUS_BUSY: Short = 0x01
private const val SET_CONF_V2_STATUS_INVALID_TLV_CONFIG: Short = 0x02
private const val SET_CONF_V2_STATUS_WRONG_PASSWORD: Short = 0x03
/**
 * Codes from 0x10 on report problems with the SNMP settings.
 */
private const val SET_CONF_V2_STATUS_MISSING_SNMP_USERNAME: Short = 0x10
private const val SET_CONF_V2_STATUS_SNMP_USERNAME_TOO_BIG: Short = 0x11
private const val SET_CONF_V2_STATUS_MISSING_SNMP_AUTH_PASSWORD: Short = 0x12
private const val SET_CONF_V2_STATUS_SNMP_AUTH_PASSWORD_TOO_BIG: Short = 0x13
private const val SET_CONF_V2_STATUS_MISSING_SNMP_PRIV_PASSWORD: Short = 0x14
private const val SET_CONF_V2_STATUS_SNMP_PRIV_PASSWORD_TOO_BIG: Short = 0x15
private const val SET_CONF_V2_STATUS_INVALID_SNMP_AUTH_ALGO: Short = 0x16
private const val SET_CONF_V2_STATUS_INVALID_SNMP_PRIV_ALGO: Short = 0x17
private const val SET_CONF_V2_STATUS_INVALID_SNMP_TRAP_SERVER_IP_SIZE: Short = 0x18

fun Source.readSetConfStatusV2(): SetConfStatus.V2 {
	// Bytes 03 00 decode to 3, WRONG_PASSWORD here, while V1 would read the same bytes as UNKNOWN.
	return when (readShortLe()) {
		SET_CONF_V2_STATUS_OK -> SetConfStatus.V2.OK
		SET_CONF_V2_STATUS_BUSY -> SetConfStatus.V2.BUSY
		SET_CONF_V2_STATUS_INVALID_TLV_CONFIG -> SetConfStatus.V2.INVALID_TLV_CONFIG
		SET_CONF_V2_STATUS_WRONG_PASSWORD -> SetConfStatus.V2.WRONG_PASSWORD
		SET_CONF_V2_STATUS_MISSING_SNMP_USERNAME -> SetConfStatus.V2.MISSING_SNMP_USERNAME
		SET_CONF_V2_STATUS_SNMP_USERNAME_TOO_BIG -> SetConfStatus.V2.SNMP_USERNAME_TOO_BIG
		SET_CONF_V2_STATUS_MISSING_SNMP_AUTH_PASSWORD -> SetConfStatus.V2.MISSING_SNMP_AUTH_PASSWORD
		SET_CONF_V2_STATUS_SNMP_AUTH_PASSWORD_TOO_BIG -> SetConfStatus.V2.SNMP_AUTH_PASSWORD_TOO_BIG
		SET_CONF_V2_STATUS_MISSING_SNMP_PRIV_PASSWORD -> SetConfStatus.V2.MISSING_SNMP_PRIV_PASSWORD
		SET_CONF_V2_STATUS_SNMP_PRIV_PASSWORD_TOO_BIG -> SetConfStatus.V2.SNMP_PRIV_PASSWORD_TOO_BIG
		SET_CONF_V2_STATUS_INVALID_SNMP_AUTH_ALGO -> SetConfStatus.V2.INVALID_SNMP_AUTH_ALGO
		SET_CONF_V2_STATUS_INVALID_SNMP_PRIV_ALGO -> SetConfStatus.V2.INVALID_SNMP_PRIV_ALGO
		SET_CONF_V2_STATUS_INVALID_SNMP_TRAP_SERVER_IP_SIZE -> SetConfStatus.V2.INVALID_SNMP_TRAP_SERVER_IP_SIZE
		else -> SetConfStatus.V2.UNKNOWN
	}
}
