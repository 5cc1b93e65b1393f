/*
 * Sink for trace, warning and error text messages.
 */
package com.dralevel.deviceconfiguration.core.api

interface Logger {
    fun trace(message: String)

    fun warn(message: String)

    fun error(message: String)
}
