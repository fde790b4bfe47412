package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The reply of the flipus (URL lookup) call: [flus] says whether the lookup worked and under which
 * id its item is; [flip] maps ids to the items, kept as JSON for the caller to decode.
 */
@Serializable
class FlipusResult(
    val flus: FlusMetadata? = null,
    val flip: Map<String, JsonElement>? = null,
)

@Serializable
class FlusMetadata(
    val id: String? = null,
    val success: Boolean = false,
)
