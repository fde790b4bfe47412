package flipboard.gui.section

/**
 * The social actions an item's action bar offers.
 */
enum class SocialActionType {
    LIKE,
    COMMENT,
    FLIP,
    SHARE,
    EXTERNAL_REPOST,
    MASTODON_BOOST,
}
