/*
 * Routes requests to show an item's comments, likes or flips through one private openSheet, which
 * uses a feature flag to pick between two screens. With the legacy flag off, the item must first
 * map through CommentaryMapper, and then the CommentaryPresenter intent starts with the requested
 * EmbeddedItem tab. With the flag on, CommentsActivity opens with no transition animation.
 */
package app.commentary

import settings.FeatureFlagsSettingsFragment
import com.flipboard.commentary.CommentaryPresenter
import commentary2.EmbeddedItem
import flipboard.activities.CommentsActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Stateless singleton; every call gets its activity, section and item as arguments.
 */
object CommentNavigator {

    /**
     * Only this entry point forwards caller values for isFromHydraMagazine and isDarkMode;
     * openLikes and openFlips always pass false for both.
     */
    fun openComments(
            activity: FlipboardActivity,
            section: Section,
            item: FeedItem,
            navFrom: String,
            isFromHydraMagazine: Boolean,
            isDarkMode: Boolean,
            isMagazineComment: Boolean,
            hasMagazineContextConflict: Boolean
    ) {
        openSheet(EmbeddedItem.COMMENTS, activity, section, item, navFrom, isFromHydraMagazine, isDarkMode, isMagazineComment, hasMagazineContextConflict)
    }

    /**
     * hasMagazineContextConflict defaults to false, so callers that omit it open the new sheet
     * only while the activity's fragments are resumed.
     */
    fun openLikes(
            activity: FlipboardActivity,
            section: Section,
            item: FeedItem,
            navFrom: String,
            isMagazineComment: Boolean,
            hasMagazineContextConflict: Boolean = false
    ) {
        openSheet(EmbeddedItem.LIKES, activity, section, item, navFrom, false, false, isMagazineComment, hasMagazineContextConflict)
    }

    /**
     * Same as openLikes, but asks openSheet for the FLIPS tab.
     */
    fun openFlips(
            activity: FlipboardActivity,
            section: Section,
            item: FeedItem,
            navFrom: String,
            isMagazineComment: Boolean,
            hasMagazineContextConflict: Boolean = false,
    ) {
        openSheet(EmbeddedItem.FLIPS, activity, section, item, navFrom, false, false, isMagazineComment, hasMagazineContextConflict)
    }

    private fun openSheet(
            embeddedItem: EmbeddedItem,
            activity: FlipboardActivity,
            section: Section,
            item: FeedItem,
            navFrom: String,
            isFromHydraMagazine: Boolean,
            isDarkMode: Boolean,
            isMagazineComment: Boolean,
            hasMagazineContextConflict: Boolean,
    ) {
        if (!FeatureFlagsSettingsFragment.isLegacyCommentsSheetEnabled()) {
            // Mapping acts as a gate: when the item lacks an id, social activity id or service,
            // the mapper returns null and nothing opens.
            val detail =
                    CommentaryMapper.toCommentaryDetail(activity, item, section, isMagazineComment, navFrom)
                            ?: return

            // With no context conflict and fragments not resumed, the call ends without opening
            // anything.
            if (hasMagazineContextConflict || activity.isFragmentsResumed) {
                val intent =
                        CommentaryPresenter.createIntent(
                                activity,
                                item,
                                section,
                                embeddedItem,
                                isDarkMode,
                                isMagazineComment,
                                navFrom
                        )
                activity.startActivity(intent)
            }
        } else {
            // The legacy screen opens the same way for comments, likes and flips; of the flags,
            // only isFromHydraMagazine is forwarded.
            activity.startActivity(CommentsActivity.createIntent(activity,
                    section,
                    item,
                    navFrom,
                    isFromHydraMagazine))
            // Zero for both enter and exit animations suppresses the activity transition.
            activity.overridePendingTransition(0, 0)
        }
    }
}
