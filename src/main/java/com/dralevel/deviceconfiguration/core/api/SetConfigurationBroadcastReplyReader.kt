/*
 * Function object that parses a Source into a SetConfReply, or null, by delegating to
 * readSetConfReply.
 */
package com.dralevel.deviceconfiguration.core.api

import com.dralevel.deviceconfiguration.core.model.Packet
import com.dralevel.deviceconfiguration.core.model.readSetConfReply

import kotlinx.io.Source

internal object SetConfigurationBroadcastReplyReader : (Source) -> Packet.SetConfReply? by Source::readSetConfReply
