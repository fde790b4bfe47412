package flipboard.service

import flipboard.model.FeedItem

/** What a feed fetch learned about the user: a newer revision of its state, or a new user id. */
class UserUpdateResults {
    var revision = 0
    var hasNewUserId = false
}

/**
 * The items a fetch gathered for one section, whether the section can still be sent abbreviated
 * (no new item arrived), and whether the fetch was wound up.
 */
class SectionUpdateResults(val items: MutableList<FeedItem>, var isAbbreviatable: Boolean) {
    var isComplete = false
}
