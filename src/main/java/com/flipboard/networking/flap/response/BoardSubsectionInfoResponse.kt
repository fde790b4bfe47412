package com.flipboard.networking.flap.response

import com.flipboard.data.models.BoardSubsection
import kotlinx.serialization.Serializable

/** One section of a board in a board reply. */
@Serializable
data class BoardSubsectionInfoResponse(
    override val remoteid: String? = null,
    override val feedType: String? = null,
    override val service: String? = null,
    override val title: String? = null,
    override val description: String? = null,
    override val image: Image? = null,
) : BoardInfoSource {
    /** Null when the section's feed info does not resolve. */
    fun buildBoardSubsection(): BoardSubsection? = resolveFeedInfo()?.let(::BoardSubsection)
}
