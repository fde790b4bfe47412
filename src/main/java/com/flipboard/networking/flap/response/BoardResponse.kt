package com.flipboard.networking.flap.response

import kotlinx.serialization.Serializable

/**
 * An absent results field decodes to an empty list, never null.
 */
@Serializable
data class BoardResponse(
    val results: List<BoardInfoResponse> = emptyList(),
)
