package com.flipboard.data.models

import kotlinx.serialization.Serializable

/**
 * A mention of a user inside a text being written: who, and the range of the text it covers.
 */
@Serializable
data class MentionLink(
    val userid: String,
    val username: String?,
    val displayName: String?,
    val start: Int,
    val end: Int,
)
