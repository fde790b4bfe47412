package mentions

/**
 * A profile that can be mentioned in a comment, as a profile search finds it: shown as
 * [displayName] and "@[username]".
 */
data class Mention(
    val id: String,
    val displayName: String,
    val username: String,
    val avatarUrl: String? = null,
    val description: String? = null,
    val url: String? = null,
)
