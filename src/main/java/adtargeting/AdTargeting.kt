package adtargeting

import ads.VideoPlayerHelper
import flipboard.model.AdUnit
import flipboard.service.ConfigSettingsLoader
import flipboard.service.FlipboardManager
import flipboard.service.settingsPreferences
import java.util.Locale

/** What the app tells the ad server about an ad slot, and when it starts fetching the ad. */
object AdTargeting {

    /**
     * How many items before an ad slot the ad is fetched: the override in the settings when one is
     * set (0 or more), or else the app config's value; -1 fetches as soon as the slot is known.
     */
    @JvmStatic
    fun adPrepOffset(): Int {
        val override = settingsPreferences.getString("pref_key_ad_prep_override_ngl", null)?.toIntOrNull() ?: -1
        return if (override > -1) override else ConfigSettingsLoader.getConfig().adPrepNGL
    }

    /** Brand safety is used in the US, on phones, in the main app (not the briefing app). */
    @JvmStatic
    fun isBrandSafetyEnabled(fromBriefing: Boolean): Boolean =
        !fromBriefing && !FlipboardManager.instance.isTablet &&
            Locale.getDefault().language == Locale.US.language && Locale.getDefault().country == Locale.US.country

    /**
     * The targeting keys of an ad query: the layout ("ngl" 1 when scrolling), the ad's position,
     * whether a video may play there, the ad unit's own key-values, and what brand safety
     * knows of the neighbouring items.
     */
    @JvmStatic
    fun buildAdQueryParams(
        isScrolling: Boolean,
        fromBriefing: Boolean,
        adPosition: Int,
        canPlaceVideoAd: Boolean,
        adUnit: AdUnit?,
        brandSafety: BrandSafetyTargeting?,
    ): Map<String, Any?> {
        val keys = LinkedHashMap<String, Any?>(adUnit?.kvs ?: emptyMap())
        keys["ngl"] = if (isScrolling) "1" else "0"
        keys["ad_position"] = adPosition
        keys["autoplay_video_ok"] = if (canPlaceVideoAd && VideoPlayerHelper.canShowVideo()) "1" else "0"
        adUnit?.unit_id?.let { keys["ad_unit"] = it }
        if (isBrandSafetyEnabled(fromBriefing)) {
            keys["brand_safety"] = "1"
        }
        brandSafety?.run {
            if (tags.isNotEmpty()) keys["brand_safety_tags"] = tags.joinToString(",")
            if (keywords.isNotEmpty()) keys["keywords"] = keywords.joinToString(",")
            if (adjacentTopics.isNotEmpty()) keys["adjacent_topics"] = adjacentTopics.joinToString(",")
            if (contentUrls.isNotEmpty()) {
                keys["content_urls"] = contentUrls.joinToString(",")
                keys["turl"] = contentUrls.first()
            }
            firstUrlClean?.let { keys["isFirstAdjacentItemClean"] = if (it) "1" else "0" }
        }
        keys["connection"] = if (FlipboardManager.instance.networkManager.isMetered()) "mobile" else "wifi"
        return keys
    }
}
