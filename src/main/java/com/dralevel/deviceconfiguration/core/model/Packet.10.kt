package com.dralevel.deviceconfiguration.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("Packet")
sealed interface Packet {

    /**
     * SerialName strings are the serialized type tags; changing one breaks decoding of existing
     * data.
     */
    @Serializable
    @SerialName("Packet.SetConfReply")
    sealed interface SetConfReply : Packet {

        val result: SetConfStatus

        /**
         * Makes copy() internal like the constructor, so other modules cannot build replies
         * through copy either.
         */
        @Serializable
        @SerialName("Packet.SetConfReply.V1")
        @ConsistentDataCopyVisibility
        data class V1 internal constructor(override val result: SetConfStatus.V1) : SetConfReply

        @Serializable
        @SerialName("Packet.SetConfReply.V2")
        @ConsistentDataCopyVisibility
        data class V2 internal constructor(
            override val result: SetConfStatus.V2,
            val errors: List<Error>,
        ) : SetConfReply
    }
}
