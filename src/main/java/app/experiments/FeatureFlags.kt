package app.experiments

import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import app.util2.nullIfBlank

/**
 * Each getter reads remote config on every call, with no caching here.
 */
object FeatureFlags {

    private fun getBooleanFlag(key: String, default: Boolean = false): Boolean {
        val firebaseRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val value = firebaseRemoteConfig.getString(key)
        // A blank string means the key has no value, which getBoolean alone would report as false;
        // checking it first lets an unset flag fall back to the default.
        return if (value.isNullOrBlank()) default else firebaseRemoteConfig.getBoolean(key)
    }

    private fun getIntFlag(key: String, default: Int): Int {
        val firebaseRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val value = firebaseRemoteConfig.getString(key)
        // Values outside the Int range are truncated by toInt().
        return if (value.isNullOrBlank()) default else firebaseRemoteConfig.getLong(key).toInt()
    }

    private fun getLongFlag(key: String, default: Long): Long {
        val firebaseRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val value = firebaseRemoteConfig.getString(key)
        return if (value.isNullOrBlank()) default else firebaseRemoteConfig.getLong(key)
    }

    fun isBriefingUseMixedDensityFeed(): Boolean {
        return getBooleanFlag("briefing_use_mixed_density_feed", true)
    }

    fun isBriefingUseStickyHeaders(): Boolean {
        return getBooleanFlag("briefing_use_sticky_headers", true)
    }

    /** A new custom board is built in the custom feed builder rather than the magazine maker. */
    fun customFeedsEnabled(): Boolean = getBooleanFlag("custom_feeds_enabled")

    fun getBriefingItemsPerTopicPhone(): Int {
        // A configured 0 is treated like an unset key and gives 5, so the per-topic count is never
        // 0.
        return FirebaseRemoteConfig.getInstance().getLong("briefing_items_per_topic_phone")
            .toInt().takeUnless { it == 0 } ?: 5
    }

    fun getBriefingItemsPerTopicTablet(): Int {
        return FirebaseRemoteConfig.getInstance().getLong("briefing_items_per_topic_tablet")
            .toInt().takeUnless { it == 0 } ?: 8
    }

    fun isBriefingOnlyLoadAdsOnScroll(): Boolean {
        return getBooleanFlag("briefing_only_load_ads_on_scroll", true)
    }

    fun isBriefingShowPersistentVideoAds(): Boolean {
        return getBooleanFlag("briefing_show_persistent_video_ads", true)
    }

    fun getBriefingMaxMuteEduDisplayCount(): Int {
        return getIntFlag("briefing_max_mute_edu_display_count", 3)
    }

    /** The briefing shows no ads at all. */
    fun isAdFree(): Boolean = getBooleanFlag("briefing_ad_free")

    /** The briefing cover shows its title over the cover story. */
    fun isCoverTitleEnabled(): Boolean = getBooleanFlag("briefing_cover_title_enabled", true)

    fun isShowBriefingEndCard(): Boolean {
        return getBooleanFlag("show_briefing_end_card")
    }

    @JvmStatic
    fun isOpenPopupInOriginalWebView(): Boolean {
        return getBooleanFlag("open_popup_in_original_web_view", true)
    }

    fun isEnableAdsPartnerSettings(): Boolean {
        return getBooleanFlag("enable_ads_partner_settings", true)
    }

    fun getInsertSimilarArticleDelaySeconds(): Long {
        // Returns -1 when the key is unset.
        return getLongFlag("insert_similar_article_delay_seconds", -1L)
    }

    fun isEnableNglForEditorialFeeds(): Boolean {
        return getBooleanFlag("enable_ngl_for_editorial_feeds", true)
    }

    @JvmStatic
    fun fetchRemoteConfig() {
        FirebaseRemoteConfig.getInstance().fetch().addOnCompleteListener {
            onFetchComplete(it)
        }
    }

    private fun onFetchComplete(task: Task<*>) {
        // activate() runs only after a successful task; a failure skips it.
        if (!task.isSuccessful) return
        FirebaseRemoteConfig.getInstance().activate()
    }

    fun getBriefingEndCardImageUrl(): String {
        // A blank or unset value falls back to the built-in image URL.
        return FirebaseRemoteConfig.getInstance().getString("briefing_end_card_image_url").nullIfBlank()
            ?: "https://cdn.example/images/end-card/source.jpg"
    }

    /** The page where copyright infringement is reported. */
    fun getCopyrightUrl(): String =
        FirebaseRemoteConfig.getInstance().getString("copyright_url").nullIfBlank() ?: "https://about.flipboard.com/copyright-infringement/"

    /** The page where trademark (intellectual property) infringement is reported. */
    fun getTrademarkUrl(): String =
        FirebaseRemoteConfig.getInstance().getString("trademark_url").nullIfBlank() ?: "https://about.flipboard.com/trademark-infringement/"

    /** User ids whose received ads are logged to the crash reporter (a comma-separated list). */
    fun getDebugUsers(): List<String> =
        FirebaseRemoteConfig.getInstance().getString("debug_users").split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /** The app version brand-safety ad targeting is checked against; null when unset. */
    fun getAdBrandSafetyMinAppVersion(): String? =
        FirebaseRemoteConfig.getInstance().getString("ad_brand_safety_min_app_version").nullIfBlank()

    /** Whether a magazine's info screen shows its notifications toggle; on unless the config turns it off. */
    fun isNotificationSectionEnabled(): Boolean = getBooleanFlag("magazine_info_notification_section", true)
}
