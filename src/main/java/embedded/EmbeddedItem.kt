package embedded

/**
 * What an invite link carries: who invited (name, avatar, user section) and the topic they invited
 * to.
 */
data class EmbeddedItem(
    val userName: String,
    val imageUrl: String?,
    val topicTitle: String,
    val topicRemoteId: String,
    val userSectionId: String,
    val fromUserId: String?,
) {
    val topicSectionId: String get() = topicRemoteId
}
