package flipboard.model

/**
 * The app's remote settings (config.json), read with Gson: a key the file leaves out keeps the
 * default written here, and `ConfigSetting()` is the whole default set used while no file is there.
 */
class ConfigSetting {
    // Happy / active user: who may be asked to rate the app.
    val happyUserMinimumDaysSinceLastCrash: Int = 7
    val happyUserMinimumDetailViewsSinceLastCrash: Int = 10
    /** When true, only a user running the app in the device's own locale can be a happy user. */
    val happyUserHasOwnLocale: Boolean = false
    /** Status items of Flipboard users drawn as the composed status card. */
    val enableVenetiaNotes: Boolean = false
    /** Launches needed within the last [activeUserMinimumAppUsesPeriod] days. */
    val activeUserMinimumAppUsesLastPeriod: Int = 5
    val activeUserMinimumAppUsesPeriod: Int = 30

    /** At most this many items (a group counting its sub items) of a section are kept on disk. */
    private val maxSavedItemCount: Int = 100

    fun getMaxSavedItemCount(): Int = maxSavedItemCount

    // Network and feed fetching.
    val enableResetUserInterceptor: Boolean = false
    val logUpdateFeedFailuresCausedByNetworkErrors: Boolean = false
    val useGsonJsonReader: Boolean = false
    val feedFetchInitialItemCount: Int = 20
    val feedFetchLoadMoreItemCount: Int = 20
    /** How far (as a ratio) a picture's shape may be from the screen's for a card to show it full-bleed. */
    private val imageMaxFullBleedRatioDifference: Float = 0.2f

    fun getImageMaxFullBleedRatioDifference(): Float = imageMaxFullBleedRatioDifference
    /** The first app version that may send invitations to follow a topic (by a share link). */
    val enableBranchSdkMinAppVersion: String = "4.3.24"

    // Launcher entries of the separate Flipboard app.
    val installFlipboardShortcutFromBriefing: Boolean = false
    val enableFlipboardIconInAppDrawerFromBriefing: Boolean = false

    /** Users whose uid is above this get no dynamic home experiment. */
    val noDynamicHomeMinimumUidV2: Long = Long.MAX_VALUE

    // Ads.
    val showPersistentVideoTimeoutSeconds: Int = 10
    val briefingMraidAdsTimeoutSeconds: Int = 10
    /** Items between two ads in the flipping (paged) layout, and in the scrolling (NGL) one. */
    val adInsertionRange: Int = 6
    val adInsertionRangeNGL: Int = 6
    /** How many items before an ad slot its fetch starts; -1 fetches as soon as the slot is known. */
    val adPrep: Int = 2
    val adPrepNGL: Int = 2
    val enableBriefingDfpPersistentVideoAds: Boolean = false

    // Images and video.
    /** Hosts (without "www.") whose images may not be saved. */
    val photoSaveDomainBlacklist: List<String> = emptyList()
    /** Domains never shown as an image's attribution. */
    val imageAttributionDomainBlacklist: List<String> = emptyList()
    /** Path endings of videos the native player plays, e.g. ".mp4". */
    val allowedVideoFileExtensions: List<String> = listOf(".mp4", ".m3u8")
    val allowedVideoMimeTypes: List<String> = listOf("video/mp4", "application/x-mpegURL")
    /** Domains a custom feed never offers to mute (or suggests), e.g. the app's own. */
    val muteImmuneDomainList: List<String> = emptyList()

    /**
     * When the privacy policy last changed, in seconds since the epoch; users who saw it before are
     * told. The default announces no change.
     */
    val privacyPolicyUpdatedTimestamp: Long = Long.MAX_VALUE
    val privacyPolicyURLString: String = "https://about.flipboard.com/privacy/"
    /** The push notification settings the user may switch, by group; null offers none. */
    val pushNotificationSettingsGrouped: PushNotificationSettingsGrouped? = null
    /** Named Google ad unit ids the ad debug settings offer as overrides (name to ad unit id). */
    val adProductOverrides: Map<String, String> = emptyMap()
    val adEngineeringOverrides: Map<String, String> = emptyMap()
    /** The fewest characters a new password may have. */
    val passwordMinLength: Int = 6
    /** Whether signed-in users may switch the federation (ActivityPub) of their account. */
    val enableActivityPubFeatures: Boolean = false
    /** Whether search shows a stories tab and story results. */
    val enableStorySearch: Boolean = true
    // Board customization: how many search results of each kind the topic picker shows.
    val forYouSearchTopicDisplayCount: Int = 6
    val forYouSearchMagazineDisplayCount: Int = 3

    companion object {
        /**
         * Config property name -> settings-preference key: the loader copies each named String
         * setting into that preference. No String setting of this config is mirrored yet.
         */
        @JvmField
        val stringConfigFlagsToSharedPrefMap: Map<String, String> = emptyMap()
    }

    /** Contributors of a magazine may pin an item to its top. */
    val enableVenetiaMagazineAdvancement: Boolean = false

    // User comms (tips, education screens, dialogs).
    /** When true, the user comms come only from the app's own catalog, not from the server. */
    val disableUserCommsApi: Boolean = false
    /** The page of the community guidelines, linked from the warning shown before posting a toxic comment. */
    val communityGuidelinesURLString: String = "https://about.flipboard.com/community-guidelines/"
    /** The page of the terms of use, linked from the About screen and the first-launch topic picker. */
    val termsOfUseURLString: String = "https://about.flipboard.com/terms/"
    /** The help page for a forgotten username or password, linked from the sign-in screens. */
    val accountHelpURLString: String = "https://help.example.com/account/"

    // Feed scroll and ads.
    /** The feed offers to return to the earlier position only when the user had scrolled at least this many items. */
    val undoScrollToTopThreshold: Int = 5
    /** Brand safety targeting per ad kind. */
    val useBrandSafetyWithNativeSystemTemplateAds: Boolean = false
    val useBrandSafetyWithFullscreenBannerAds: Boolean = false
    val useBrandSafetyWith300x250BannerAds: Boolean = false
    val useBrandSafetyWith300x600BannerAds: Boolean = false
    val useBrandSafetyWith360x470BannerAds: Boolean = false

    // The rate-me prompt: the store page it opens; the seconds and launches to wait after the last
    // prompt (longer after "later"); how many times at most it is shown.
    val appRatingURL: String? = null
    val minTimeToDisplayRateMe: Long = 3 * 24 * 60 * 60
    val minTimeToDisplayRateMeAfterRateLater: Long = 7 * 24 * 60 * 60
    val minLaunchesToDisplayRateMe: Int = 10
    val maxTimesToDisplayRateMe: Int = 3

    /** Turn off the CCPA and GDPR consent messages (unless an internal-tools override says otherwise). */
    val disableConsentCCPA: Boolean = false
    val disableConsentGDPR: Boolean = false

    // The home briefing: its ads, its topic card and its refresh.
    val enableBriefingAds: Boolean = true
    /** At most this many ads are placed in the briefing feed. */
    val briefingAdsLimit: Int = 3
    /** Rows (topics) the briefing's topic card shows. */
    val briefingTopicCardRowLimit: Int = 3
    /** Seconds the topic card stays away after the reader closed it. */
    val briefingHideTopicCardAfterDismissTimeoutSeconds: Long = 604_800L
    /** Seconds after the last refresh at which the briefing feed refreshes itself on show. */
    val briefingAutoRefreshTimeoutSeconds: Long = 1_800L

    // Ad reporting.
    /** Hides the menu on ads through which users report them. */
    val disableAdReportButton: Boolean = false
    /** Ad reports are sent without the screenshot upload (not on internal builds). */
    val disableAdReportAttachmentUpload: Boolean = false
    /** "disabled": a section loads more items only when the user flips past its last page; otherwise as the end nears. */
    val loadMore: String = "enabled"
    /** Taps on the blank space of a Google native ad card are not clicks on the ad. */
    val disableWhitespaceTapsInDFPNativeAds: Boolean = false

    /** The most favorites (not counting feeds made on the fly) the user may keep. */
    val maxFavoritesCount: Int = 8
    /** The home carousel reopens on its saved page only when the state is younger than this. */
    val maxStateRestoreAgeSeconds: Long = 3600
    /** The image a favorite without one of its own shows in the favorites' edit sheet. */
    val defaultMagazineImageURLString: String? = null
    /** The most items the reading history keeps. */
    val historyMaxItemCount: Int = 100

    // The TV home: its groups (a section's videos, or content-guide entries of a subhead), the
    // section opened as local TV, and the most videos a carousel shows.
    val flipboardTvHomeContentsNoSub: List<FlipboardTvContentGroup> = emptyList()
    val flipboardTvLocalRemoteId: String? = null
    private val flipboardTVMaxItemsToShow: Int = 10

    /** How many notifications one fetch asks for; -1 leaves it to the server. */
    private val notificationFetchLimitOverride: Int = -1

    fun getNotificationFetchLimitOverride(): Int = notificationFetchLimitOverride

    // Web views: whether pages may run JavaScript, and the hosts whose media may play without a tap.
    val enableWebViewJavascript: Boolean = true
    val domainsToAllowAutoPlayInWebView: List<String> = emptyList()

    fun getFlipboardTVMaxItemsToShow(): Int = flipboardTVMaxItemsToShow
}
