/*
 * Two tests run FlipAdsHelper against the replacement server acting as the ad server. Each builds
 * a helper and adds an observer that appends every message to a list. Each then polls that list
 * with settle(100), up to 50 rounds, so a wait ends as soon as the wanted message arrives. The
 * first test follows one ad from fetch through placement, display, click and impression. The
 * second makes the first query fail and checks that the query is asked again when a page is landed
 * on.
 */
package flipboard.eap.client

import android.app.Activity
import android.app.Application
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import flipboard.boxer.AppHarness
import flipboard.eap.R
import flipboard.eap.gui.AdView
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The flipmag ads: a session asks the ad server (the replacement server) for an ad, its image loads, the ad is
 * placed after the pages shown, its AdView shows the image and buttons and reports a tap on its hot spot, and
 * landing on its page reports it seen and asks for the next one.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FlipAdsHelperTest {
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun fetchesAnAdThatItsViewShows() {
        val server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
        FlipboardManager(context, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        val messages = ArrayList<FlipAdsHelper.Message>()
        val helper = FlipAdsHelper.create(context, "flipmag", null, "eap_app", "test-client")
        helper.addObserver { _, message, _ -> messages += message }
        // The placed asset's height of 1920, asserted below, matches this display height.
        helper.setDisplaySize(1080, 1920)

        // Starting the session sends the first ad query; nothing can be placed until its image is
        // ready.
        helper.startSession(10, 0, 10)
        // Each round settles only while AD_IMAGE_READY is still missing, so the loop costs nothing
        // once the image has arrived.
        repeat(50) { if (FlipAdsHelper.Message.AD_IMAGE_READY !in messages) AppHarness.settle(100) }
        // The !! fails the test if no ad is ready to place.
        val placed = helper.nextAdToPlace(1, 1, 10)!!
        assertEquals(1920, placed.asset.height)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The AdView is built directly from the placed ad and then attached, so it lays out and
        // binds.
        val view = AdView(activity, placed)
        activity.setContentView(view)
        AppHarness.settle(200)
        // assertSame requires the view to show the very bitmap the helper loaded.
        assertSame(placed.asset.bitmap, (view.findViewById<ImageView>(R.id.image)!!.drawable as BitmapDrawable).bitmap)
        assertEquals("Shop now", view.findViewById<TextView>(R.id.text)!!.text.toString())

        // After a settle, the click is checked twice: as one click recorded by the server, and as
        // the ad's link started as an activity.
        view.performClick()
        AppHarness.settle(500)
        assertEquals(listOf("spring-sale-banner"), server.flipmagClicks)
        assertEquals("https://shop.example/spring", shadowOf(activity).nextStartedActivity.dataString)

        // Landing on the ad's own page reports the impression and also starts the next query,
        // hence the second AD_RECEIVED below.
        helper.onPageLanded(placed.ad.page, 2, placed.ad, arrayListOf())
        AppHarness.settle(500)
        assertEquals(listOf("spring-sale:IMPRESSION"), server.flipmagEvents)
        // Two AD_RECEIVED messages: one from the session start and one from the landing.
        assertEquals(2, messages.count { it == FlipAdsHelper.Message.AD_RECEIVED })
    }

    @Test
    fun aFailedFirstQueryIsAskedAgainOnTheNextPage() {
        val server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
        FlipboardManager(context, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        // Typed as Any because it mixes FlipAdsHelper and FdlClient messages.
        val messages = ArrayList<Any>()
        val helper = FlipAdsHelper.create(context, "flipmag", null, "eap_app", "test-client")
        helper.addObserver { _, message, _ -> messages += message }
        // From the client, only the query error is recorded, so the list holds that error plus the
        // helper's own messages.
        helper.client.addObserver { _, message, _ -> if (message == FdlClient.Message.ADS_QUERY_ERROR) messages += message }
        // The ad server cannot be reached when the session starts, and can again by the next page.
        val settings = PreferencesStore.getSettingsPreferences()
        // commit writes synchronously, so the override is in place before the session starts.
        settings.edit().putString("pref_key_flint_base_url_override", "http://127.0.0.1:1").commit()
        helper.startSession(10, 0, 10)
        repeat(50) { if (FdlClient.Message.ADS_QUERY_ERROR !in messages) AppHarness.settle(100) }
        // The server's URL is restored before the landing, so the repeated query can reach it.
        settings.edit().putString("pref_key_flint_base_url_override", server.baseUrl).commit()
        // No ad on this page (null) and an empty list.
        helper.onPageLanded(1, 1, null, arrayListOf())
        repeat(50) { if (FlipAdsHelper.Message.AD_RECEIVED !in messages) AppHarness.settle(100) }
        // take(2) requires the error first and the received ad right after it; any later messages
        // are ignored.
        assertEquals(listOf(FdlClient.Message.ADS_QUERY_ERROR, FlipAdsHelper.Message.AD_RECEIVED), messages.take(2))
    }
}
