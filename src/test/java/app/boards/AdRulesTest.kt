/*
 * Tests ad rules in AdHelper, NativeAdItemView and AdService inside a Robolectric
 * FlipboardActivity that uses the app theme, with a FlipboardManager created on the main looper
 * before each test. The cases cover quartile playback tracking, header-bid targeting keys, the
 * brand-safety version check, click attribution on custom format ads, and image sizing in a reused
 * card. The last case sends an ad query to a local test server and inspects what arrived there.
 */
package app.boards

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.activities.FlipboardActivity
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.gui.section.item.NativeAdItemView
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AdService
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdRulesTest {
    private lateinit var activity: FlipboardActivity

    @Before
    fun setUp() {
        // The theme is set before setup() so it is in place when the activity is created.
        activity = Robolectric.buildActivity(FlipboardActivity::class.java).also {
            it.get().setTheme(R.style.AppTheme)
            it.setup()
        }.get()
        FlipboardManager(activity.application, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    @Test
    fun eachPlaybackQuartileFiresOnceAndOnesSkippedByAJumpFireWithIt() {
        // One metric per quartile, matching indexes 0 to 4 of the fired flags.
        val metrics = AdMetricValues().apply { playback_0 = "p0"; playback_25 = "p25"; playback_50 = "p50"; playback_75 = "p75"; playback_100 = "p100" }
        val fired = BooleanArray(5)
        // With no tracking values nothing is marked, so the flags record only quartiles that had
        // metrics to send.
        AdHelper.trackPlaybackPercent(percent = 60, adTrackingValues = null, videoTrackingMetrics = null, firedQuartileMetrics = fired, adVisuallyVisible = true, isMuted = false)
        assertEquals(listOf(false, false, false, false, false), fired.toList())
        // At 60% the 0, 25 and 50 quartiles are all marked in one call, which catches up the ones
        // jumped over; 75 is not reached yet.
        AdHelper.trackPlaybackPercent(percent = 60, adTrackingValues = metrics, videoTrackingMetrics = null, firedQuartileMetrics = fired, adVisuallyVisible = true, isMuted = false)
        assertEquals(listOf(true, true, true, false, false), fired.toList())
        // 101 marks nothing more, so a percent above 100 does not count as completion.
        AdHelper.trackPlaybackPercent(percent = 101, adTrackingValues = metrics, videoTrackingMetrics = null, firedQuartileMetrics = fired, adVisuallyVisible = true, isMuted = false)
        assertEquals(listOf(true, true, true, false, false), fired.toList())
        // Exactly 100 marks both 75 and 100 in the same call.
        AdHelper.trackPlaybackPercent(percent = 100, adTrackingValues = metrics, videoTrackingMetrics = null, firedQuartileMetrics = fired, adVisuallyVisible = true, isMuted = false)
        assertTrue(fired.all { it })
    }

    @Test
    fun aHeaderBidSendsItsPriceUnlessItIsAVideoThatCannotPlayAndTheDebugOverrideWins() {
        val bid = Ad().apply { ad_type = Ad.TYPE_NATIVE; flcpm = 2.5f; flint_ad_id = "a1" }
        // With the first flag true, the bid's price goes out as FLCPM together with its ad id, ngl
        // set to "1" and the position 3 as passed.
        val keys = AdHelper.buildAdTargetingParams(true, true, 3, false, null, null, bid)
        assertEquals(2.5f, keys["FLCPM"])
        assertEquals("a1", keys["flint_ad_id"])
        assertEquals("1", keys["ngl"])
        assertEquals(3, keys["ad_position"])

        val videoBid = Ad().apply { ad_type = Ad.TYPE_VAST; flcpm = 4f }
        // A VAST bid with the first flag false gets no FLCPM key at all.
        assertFalse(AdHelper.buildAdTargetingParams(false, true, 3, false, null, null, videoBid).containsKey("FLCPM"))

        // The stored override replaces the price and is sent as the string "9.0", not as a float.
        PreferencesStore.getSettingsPreferences().edit().putString("pref_key_flcpm_override", "9.0").commit()
        assertEquals("9.0", AdHelper.buildAdTargetingParams(true, true, 3, false, null, null, bid)["FLCPM"])
    }

    @Test
    fun brandSafetyNeedsAConfiguredVersionAtOrBelowTheAppsThreshold() {
        // The threshold sits between 4.3.24, which passes, and 4.3.25, which fails. A true second
        // flag rejects even the lower 3.4.5, and a null version fails.
        assertTrue(AdHelper.isAdBrandSafetyVersionSupported("4.3.24", false))
        assertFalse(AdHelper.isAdBrandSafetyVersionSupported("4.3.25", false))
        assertFalse(AdHelper.isAdBrandSafetyVersionSupported("3.4.5", true))
        assertFalse(AdHelper.isAdBrandSafetyVersionSupported(null, false))
    }

    @Test
    fun aCustomFormatAdCountsTapsOnItsTextsAsClicksOnTheirAssets() {
        // The same custom format ad is attached to both the wrapper item and its content.
        val customFormatAd = NativeCustomFormatAd("template")
        val content = FeedItem().apply { title = "Shoes"; dfpNativeCustomTemplateAd = customFormatAd }
        val adItem = FeedItem().apply { type = FeedItem.TYPE_NATIVE_AD; refersTo = content; dfpNativeCustomTemplateAd = customFormatAd }
        val view = NativeAdItemView.create(activity)
        view.bindItem(adItem, null)

        assertEquals("Sponsored", view.findViewById<TextView>(R.id.constructed_native_ad_promoted_text)!!.text.toString())
        // Taps on the title and the call to action are recorded on the ad as clicks on the assets
        // "headline" and "call_to_action", in that order.
        view.findViewById<TextView>(R.id.constructed_native_ad_title)!!.performClick()
        view.findViewById<TextView>(R.id.constructed_native_ad_call_to_action)!!.performClick()
        assertEquals(listOf("headline", "call_to_action"), customFormatAd.clickedAssets)
    }

    @Test
    fun aRecycledAdCardSizesAPortraitImageByItsOwnRatioAfterACustomFormatAd() {
        // The large maxHeight keeps the height cap out of the way of the expected 1250-pixel
        // image.
        val view = NativeAdItemView.create(activity, maxHeight = 5000)
        val customFormatAd = NativeCustomFormatAd("template")
        // The first bind uses a custom format ad, then the same view is rebound with a plain item,
        // so any state left from the first binding would show in the measured size.
        view.bindItem(FeedItem().apply { type = FeedItem.TYPE_NATIVE_AD; flintAd = Ad(); dfpNativeCustomTemplateAd = customFormatAd
            refersTo = FeedItem().apply { title = "Shoes"; dfpNativeCustomTemplateAd = customFormatAd } }, null)
        // 800 by 1000 gives a width-to-height ratio of 0.8.
        val portrait = Image().apply { original_width = 800; original_height = 1000; largeURL = "http://127.0.0.1:9/boots.png" }
        view.bindItem(FeedItem().apply { type = FeedItem.TYPE_NATIVE_AD; refersTo = FeedItem().apply { title = "Boots"; image = portrait } }, null)
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val media = view.findViewById<View>(R.id.constructed_native_ad_image)!!
        // The expectation uses the measured media width, so padding does not matter; for example,
        // a width of 1000 expects a height of 1250.
        assertEquals(Math.round(media.measuredWidth / 0.8f), media.measuredHeight)
    }

    @Test
    fun anAdQueryTheAdServerCannotFillEndsWithANoAdAndSendsNoAdvertisingIdItNeverGot() {
        val server = AppHarness.startServer()
        // AdService's requests go to the test server, which records each ad query it receives.
        AppHarness.pointAppAt(server)
        val answer = AdService.queryAds("sec-1", 2, null, null, null, null, null, null, false, false, null).blockingFirst()
        // An unfilled request comes back as a single ad whose type is "no-ad".
        assertEquals(listOf("no-ad"), answer.ads.map { it.ad_type })
        val query = server.adQueries.last()
        // Query parameters are kept as lists because a key may repeat.
        assertEquals(listOf("sec-1"), query["feed_id"])
        assertEquals(listOf(FlipboardManager.instance.apiClient.deviceId), query["device"])
        // No advertising id was obtained in this test, so neither advertising_id nor
        // limit_ad_tracking appears in the query.
        assertFalse(query.containsKey("advertising_id") || query.containsKey("limit_ad_tracking"))
    }
}
