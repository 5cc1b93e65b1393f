package com.dralevel.deviceconfiguration.core.api

import io.ktor.network.sockets.InetSocketAddress

/**
 * @return [InetSocketAddress] that is to be used as the destination when sending unicast set configuration packets
 */
internal suspend fun setConfigurationUnicastAddress(hostname: String): InetSocketAddress =
    InetSocketAddress(hostname = hostname, port = CONFIGURATION_PORT)
