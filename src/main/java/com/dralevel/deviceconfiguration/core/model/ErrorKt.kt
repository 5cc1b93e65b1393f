/*
 * Reads an Error as two little-endian UShorts: param first, then error.
 */
package com.dralevel.deviceconfiguration.core.model

import kotlinx.io.Source
import kotlinx.io.readUShortLe

fun Source.readError(): Error = Error(
    param = readUShortLe(),
    error = readUShortLe(),
)
