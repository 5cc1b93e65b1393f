/*
 * Failures a network exchange returns: a timeout, an unresolved host, or another wrapped
 * exception.
 */
package com.dralevel.deviceconfiguration.core.api

sealed interface NetworkError {

    data object Timeout : NetworkError

    data object UnresolvedAddress : NetworkError

    data class Unknown(val exception: Throwable) : NetworkError
}
