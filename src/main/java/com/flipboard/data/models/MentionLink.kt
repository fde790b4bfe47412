package com.flipboard.data.models

/**
 * A mention of a user inside a text being written: who, and the range of the text it covers.
 */
data class MentionLink(
    val userid: String,
    val username: String?,
    val displayName: String?,
    val start: Int,
    val end: Int,
)
