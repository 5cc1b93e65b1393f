/*
 * Logger that writes each message to standard output, prefixed with its level.
 */
package com.dralevel.deviceconfiguration.core.api

object PrintLogger : Logger {
    override fun trace(message: String) {
        println("TRACE: $message")
    }

    override fun warn(message: String) {
        println("WARNING: $message")
    }

    override fun error(message: String) {
        println("ERROR: $message")
    }
}
