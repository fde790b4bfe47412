package app.feed

/**
 * The kinds of row a section feed shows; the feed's adapter picks each row's view holder by its kind.
 */
object CardType {
    /** The size of an item's card when the item leaves it undefined and its picture is not full-bleed. */
    object DefaultSize {
        fun size(): items.ValidItem.Size = items.ValidItem.Size.Small
    }

    object Type {
        enum class ItemViewType {
            ITEM_POST_SMALL,
            ITEM_POST_MEDIUM,
            ITEM_POST_LARGE,
            ITEM_POST_FULL_PAGE,
            ITEM_VIDEO_SMALL,
            ITEM_VIDEO_MEDIUM,
            ITEM_STATUS_SMALL,
            ITEM_STATUS_MEDIUM,
            ITEM_STATUS_SECTION,
            ITEM_STATUS_COMPOSE,
            ITEM_SECTION,
            ITEM_SECTION_STORYBOARD,
            ITEM_INTRO,
            ITEM_HOME_CAROUSEL_COVER,
            FRANCHISE_SINGLE,
            /** A carousel of a group's tiles (app.feed.FranchiseCarouselPackageItem). */
            FRANCHISE_CAROUSEL,
            /** A recommendation of magazines (app.feed.MagazinePageboxItem). */
            PAGEBOX_MAGAZINES,
            SEE_MORE,
            FEED_HEADER_MAGAZINE,
            FEED_HEADER_PACKAGE,
            FEED_HEADER_PACKAGE_CONDENSED,
            FEED_HEADER_PROFILE,
            FEED_HEADER_TODAY,
            /** The header of a topic's feed (app.feed.TopicHeaderPackageItem). */
            FEED_HEADER_TOPIC,
            DIVIDER,
            AD_VAST,
            AD_MRAID,
            AD_MRAID_FULL_PAGE,
            AD_CONSTRUCTED_NATIVE_DFP,
            AD_CONSTRUCTED_NATIVE_STORYBOARD,
            AD_NO_AD,
            /** The card that closes a section's feed (app.feed.EndOfFeedItem). */
            END_OF_FEED,
            /** The share actions at the end of a shareable section's feed (app.feed.PackageActionsItem). */
            PACKAGE_ACTIONS,
            /** What stands in place of an item the user hid (app.feed.HiddenItem). */
            ITEM_HIDDEN,
            /** Topics to follow that the feed recommends (app.feed.RecommendedTopicsItem). */
            FOLLOW_DISCOVERY,
        }
    }
}
