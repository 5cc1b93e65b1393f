/*
 * Serializable pair of unsigned 16-bit codes; the internal constructor keeps copy() internal too.
 */
package com.dralevel.deviceconfiguration.core.model

import kotlinx.serialization.Serializable

@ConsistentCopyVisibility
@Serializable
data class Error internal constructor(
	val param: UShort,
	val error: UShort,
)
