package items

/**
 * What an invitation to follow a topic carries: the topic ([remoteId], [title]), who invites (the
 * account's [service] profile, [userId], [userName], [profileUrl]) and the topic's page ([sourceUrl]).
 */
data class FollowParams(
    val remoteId: String,
    val title: String,
    val service: String,
    val userId: String?,
    val userName: String?,
    val profileUrl: String?,
    val sourceUrl: String?,
)
