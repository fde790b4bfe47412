/*
 * Turns a feed into one flat, ordered list of briefing rows. Both builders keep only group and
 * topic-card items, number them by position in that filtered list, expand each kept item into a
 * small list of rows, then flatten those lists in order. The first group becomes a cover row plus
 * its other stories, and may be followed by a rating prompt or a mute tip. Later groups get a
 * dismissible header, their stories and an optional link row. The compact builder differs only in
 * story rows: on phones, groups with three or more stories put stories two and three into one
 * grouped row.
 */
package app.briefing.items

import flipboard.boxer.BoxerApplication
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore
import flipboard.service.SocialAccountDialogs
import ads.HappyUserTracker

object BriefingItemBuilder {
    /**
     * Builds the standard layout. Because index counts only the filtered items, a topic card at
     * the front takes index 0, so no cover row is produced. The first group then gets a header
     * like any other. Throws if a group's items list is null.
     */
    fun buildBriefingItems(
        feedItems: List<FeedItem>,
        onDismissGroup: (groupId: String) -> Unit,
        usePortraitAlt: Boolean,
    ): List<BriefingItem> {
        return feedItems
            .filter { it.isGroup || it.isBriefingTopicCard }
            .mapIndexed { index, feedItem ->
                mutableListOf<BriefingItem>().apply {
                    if (feedItem.isGroup) {
                        // Groups without a stripped title fall back to a placeholder string
                        // resource.
                        val groupTitle = feedItem.strippedTitle ?: BoxerApplication.instance.getString(R.string.placeholder_title)

                        // With !!, a group whose items are null throws instead of being skipped.
                        // An empty list is allowed and yields no story rows.
                        val items = feedItem.items!!

                        if (items.isNotEmpty()) {
                            // The lead story of the first group is shown as the briefing cover
                            if (index == 0) {
                                // The cover row gets an empty title, section "briefing_cover" and
                                // 4 as its last argument, unlike the 2 or 3 used for story rows.
                                add(FeedItemRow(items.first(), "", "briefing_cover", 4))
                            }

                            if (index > 0) {
                                // The header gets a dismiss callback only when a feature section
                                // id exists; otherwise it receives null. The lambda captures that
                                // id, so onDismissGroup later receives this group's id.
                                val callback = BriefingManager.getFeatureSectionId(feedItem)?.let { groupId ->
                                    {
                                        onDismissGroup(groupId)
                                    }
                                }

                                add(DismissibleHeader(groupTitle, callback))
                            }

                            items.mapIndexed { itemIndex, item ->
                                // The cover item has already been added
                                if (index != 0 || itemIndex != 0) {
                                    // Stories of the first group are labelled
                                    // "briefing_top_stories"; stories of every later group are
                                    // labelled "briefing_layout".
                                    val section = if (index == 0) {
                                        "briefing_top_stories"
                                    } else {
                                        "briefing_layout"
                                    }

                                    // Only a later group's lead story gets 3, and only when
                                    // usePortraitAlt is false. For example, at index 2, item 0
                                    // gets 3 and item 1 gets 2. With usePortraitAlt, every row
                                    // gets 2.
                                    val size = if (index != 0 && itemIndex == 0 && !usePortraitAlt) {
                                        3
                                    } else {
                                        2
                                    }
                                    add(
                                        FeedItemRow(
                                            item,
                                            groupTitle,
                                            section,
                                            size,
                                        ),
                                    )
                                }
                            }

                            // The detail link wins over the topic link. The link row is added only
                            // when the chosen link has both a title and a remoteid; otherwise
                            // nothing is added.
                            val sectionLink = feedItem.detailSectionLink ?: feedItem.topicSectionLink
                            if (sectionLink != null) {
                                sectionLink.title
                                    ?.takeIf {
                                        sectionLink.remoteid != null
                                    }
                                    ?.let {
                                        add(SearchTitleItem(it, sectionLink.remoteid))
                                    }
                            }
                        }

                        // Runs only when the first kept item is a group, even if that group has no
                        // stories, so any prompt row comes after its story rows.
                        if (index == 0) {
                            val rateState = PreferencesStore.getSettingsPreferences().getString("rate_state", null)
                            // The rating prompt needs rate_state to be unset or anything other
                            // than "no"/"yes", the rate-me limit not exceeded and a happy user. If
                            // any condition fails, the mute tip may be added instead, so at most
                            // one of the two appears.
                            if (rateState != "no" &&
                                rateState != "yes" &&
                                !SocialAccountDialogs.hasExceededRateMeLimit(PreferencesStore.getSettingsPreferences()) &&
                                HappyUserTracker.isHappyUser()
                            ) {
                                add(RateAppItem())
                            } else if (HomeScreenFeedAdapter.shouldShowMuteEdu()) {
                                add(MuteEduItem())
                            }
                        }
                    } else if (feedItem.isBriefingTopicCard) {
                        // For a topic card with null or empty links, return@apply exits only the
                        // apply block. The card contributes an empty list, and the build
                        // continues.
                        val sectionLinks = feedItem.sectionLinks?.takeIf {
                                it.isNotEmpty()
                            } ?: return@apply
                        add(
                            TopicLinksItem(
                                sectionLinks,
                            ),
                        )
                    }
                }
            }.flatten()
    }

    /**
     * Compact variant with the same filtering, indexing, headers, link row and prompt rules as
     * buildBriefingItems. Only the story rows after the lead differ.
     */
    fun buildBriefingItemsCompact(
        feedItems: List<FeedItem>,
        onDismissGroup: (groupId: String) -> Unit,
        usePortraitAlt: Boolean,
    ): List<BriefingItem> {
        return feedItems
            .filter { it.isGroup || it.isBriefingTopicCard }
            .mapIndexed { index, feedItem ->
                mutableListOf<BriefingItem>().apply {
                    if (feedItem.isGroup) {
                        val groupTitle = feedItem.strippedTitle ?: BoxerApplication.instance.getString(R.string.placeholder_title)

                        val items = feedItem.items!!

                        if (items.isNotEmpty()) {
                            // Grouping applies only on phones with at least three stories. That
                            // minimum also keeps subList(1, 3) below within bounds.
                            val isLargeFeature = items.size >= 3 && FlipboardManager.getInstance().isPhone

                            // Label passed to the grouped row and the plain story rows. Lead rows
                            // are labelled separately.
                            val id = if (index == 0) {
                                "briefing_top_stories"
                            } else {
                                "briefing_layout"
                            }

                            if (index == 0) {
                                add(FeedItemRow(items.first(), "", "briefing_cover", 4))
                            } else {
                                val callback = BriefingManager.getFeatureSectionId(feedItem)?.let { groupId ->
                                    {
                                        onDismissGroup(groupId)
                                    }
                                }
                                add(DismissibleHeader(groupTitle, callback))
                                // This branch runs only for index > 0, so the last argument is 3
                                // unless usePortraitAlt is true, in which case it is 2.
                                add(
                                    FeedItemRow(
                                        items.first(),
                                        groupTitle,
                                        "briefing_layout",
                                        if (index == 0 || usePortraitAlt) 2 else 3,
                                    ),
                                )
                            }

                            // Position of the first story not yet placed. The story at position 0
                            // is already placed above, as either the cover or the lead row.
                            var start = 1

                            // Items two and three are grouped into a single list row
                            if (isLargeFeature) {
                                // Positions 1 and 2 go into one grouped row with the fixed value
                                // 11. For example, five stories on a phone give the lead row, one
                                // grouped row, then rows for positions 3 and 4.
                                add(
                                    FeedItemGroup(
                                        items.subList(start, 3),
                                        id,
                                        11,
                                    ),
                                )
                                start = 3
                            }

                            // drop returns an empty list when start reaches or passes the size, so
                            // a one-story group adds nothing here. Every remaining story row gets
                            // 2.
                            items.drop(start).forEach {
                                add(
                                    FeedItemRow(
                                        it,
                                        groupTitle,
                                        id,
                                        2,
                                    ),
                                )
                            }

                            val detailSectionLink = feedItem.detailSectionLink ?: feedItem.topicSectionLink

                            if (detailSectionLink != null) {
                                detailSectionLink.title
                                    ?.takeIf {
                                        detailSectionLink.remoteid != null
                                    }
                                    ?.let {
                                        add(SearchTitleItem(it, detailSectionLink.remoteid))
                                    }
                            }
                        }

                        if (index == 0) {
                            val rateState = PreferencesStore.getSettingsPreferences().getString("rate_state", null)
                            if (rateState != "no" &&
                                rateState != "yes" &&
                                !SocialAccountDialogs.hasExceededRateMeLimit(PreferencesStore.getSettingsPreferences()) &&
                                HappyUserTracker.isHappyUser()
                            ) {
                                add(RateAppItem())
                            } else if (HomeScreenFeedAdapter.shouldShowMuteEdu()) {
                                add(MuteEduItem())
                            }
                        }
                    } else if (feedItem.isBriefingTopicCard) {
                        val sectionLinks = feedItem.sectionLinks?.takeIf {
                                it.isNotEmpty()
                            } ?: return@apply
                        add(
                            TopicLinksItem(
                                sectionLinks,
                            ),
                        )
                    }
                }
            }.flatten()
    }
}
