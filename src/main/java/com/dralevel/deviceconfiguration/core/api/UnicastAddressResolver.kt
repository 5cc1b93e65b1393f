/*
 * Builds the unicast socket address from a fixed hostname and CONFIGURATION_PORT.
 */
package com.dralevel.deviceconfiguration.core.api

import io.ktor.network.sockets.InetSocketAddress

class UnicastAddressResolver(private val hostname: String) {

    /**
     * Each call creates a new address object.
     */
    suspend operator fun invoke(): InetSocketAddress =
        InetSocketAddress(
            hostname = hostname,
            port = CONFIGURATION_PORT
        )
}
