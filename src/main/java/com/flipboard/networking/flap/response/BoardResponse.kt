/*
 * Wraps board entries as a FlapResult; an absent results field decodes to an empty list.
 */
package com.flipboard.networking.flap.response

import com.flipboard.networking.flap.data.FlapResult
import kotlinx.serialization.Serializable

@Serializable
data class BoardResponse(
    val results: List<BoardInfoResponse> = emptyList(),
) : FlapResult()
