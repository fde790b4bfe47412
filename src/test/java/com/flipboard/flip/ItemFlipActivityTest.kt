/*
 * Exercises the flip composer under Robolectric. setUp logs a user in through the app's login call
 * against the replacement server and fetches that user's magazines. Each test then opens the
 * composer from a freshly built activity. One test shares an item through SocialHelper and picks a
 * magazine. Two open the composer inside the City Desk magazine and hand it a URL or an uploaded
 * photo through CreateFlipViewModel before adding a caption. The last switches to a user who has
 * no magazines and checks that the magazine creator is started. Assertions read the server's list
 * of items in magazine 900, each written as "content | caption".
 */
package com.flipboard.flip

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.flipboard.composeBridge.PresenterType
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import flipboard.activities.FlipboardActivity
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.model.UserService
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.util.SocialHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import replacementserver.ReplacementServer

/** The flip composer, opened from an item as the program opens it, flipping into the user's magazines on the server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ItemFlipActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Started fresh in setUp; the assertions read flipped items and uploads from it.
     */
    private lateinit var server: ReplacementServer

    @Before
    fun setUp() {
        server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
        val manager = FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        // Signed in through the app's login: the account's e-mail is confirmed there, so flips into public magazines go.
        manager.loginUser(manager.apiClient.flapNetwork.login("alex", "alex-secret", false).blockingFirst()) { _, _, _ -> }
        manager.currentUser.fetchMagazines()
        // Gives the magazine fetch time to finish before any composer opens.
        AppHarness.settle(500)
    }

    @After
    fun tearDown() {
        AppHarness.closeScreens()
        AppHarness.unpointApp()
    }

    @Test
    fun flipsAnItemIntoTheChosenMagazineOnTheServer() {
        val origin = FlipboardActivity::class.java.let { Robolectric.buildActivity(it).setup().get() }
        val item = FeedItem().apply {
            id = "news-2"; type = "post"; service = "flipboard"; title = "Rail strike called off after late-night talks"
            sourceURL = server.baseUrl + "/article/news-2"
        }
        val section = Section(TocSection().apply { remoteid = "flipboard/topic%2Fnews"; title = "News"; service = "flipboard" })
        // Starts the composer from origin; its intent is taken from the shadow on the next line.
        SocialHelper.shareItem(origin, "flipboard", section, item, "test", null, false)
        val flip = AppHarness.start(shadowOf(origin).nextStartedActivity)
        // Lets the magazine list load before Compose is idled and queried.
        AppHarness.settle(800)
        compose.waitForIdle()

        // The magazine's title is shown upper-case, so "CITY DESK" is the City Desk magazine.
        compose.onNodeWithText("CITY DESK").performClick()
        AppHarness.settle(1500)
        compose.waitForIdle()

        // A flip without a caption is stored with nothing after the separator.
        assertEquals(listOf("Rail strike called off after late-night talks | "), server.itemsIn("flipboard/magazine%2F900"))
        assertTrue(flip.isFinishing)
    }

    /** Waits until [condition] holds, idling the main looper on each check (the share answers on another thread). */
    private fun await(condition: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Matches exact text and returns false on no match, so it can be polled inside await.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Opens the flip composer from a screen, for the user's magazine City Desk. */
    private fun openComposerInCityDesk(): ComponentActivity {
        val origin = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val magazine = Section(TocSection().apply { remoteid = "flipboard/magazine%2F900"; title = "City Desk"; service = "flipboard" })
        magazine.id = 7
        // The composer starts with this magazine as its target.
        origin.startActivity(ItemFlipPresenter.newFlipIntent(origin, magazine, "flip_compose"))
        // Cast so the tests can use the activity as the owner for CreateFlipViewModel.
        return AppHarness.start(shadowOf(origin).nextStartedActivity) as ComponentActivity
    }

    /** Types [caption] in the composer, taps Add and waits until the composer closes. */
    private fun captionAndAdd(flip: ComponentActivity, caption: String) {
        // onNode needs the caption field to be the only editable node at this point.
        compose.onNode(hasSetTextAction()).performTextInput(caption)
        // Add may not be composed yet, so the click waits for it.
        await { shows("Add") }
        compose.onNodeWithText("Add").performClick()
        // Returns only once the composer is finishing, so callers read the server right
        // afterwards.
        await { flip.isFinishing }
    }

    @Test
    fun flipsAPastedUrlWithACaptionIntoTheMagazineItIsComposedIn() {
        val flip = openComposerInCityDesk()
        // The URL a user pastes in the link step, as its Done hands it on.
        ViewModelProvider(flip)[CreateFlipViewModel::class.java].setUrlAndContinue(server.baseUrl + "/article/news-1")
        // Adding a caption before SelectedWebsite is reached would race the URL's resolution.
        await { ViewModelProvider(flip)[CreateFlipViewModel::class.java].submitStateFlow.value is FlipContentItem.SelectedWebsite }
        captionAndAdd(flip, "Worth a read")

        // The stored content is the article's title from the server page, not the pasted URL.
        assertEquals(listOf("City council approves new river bridge | Worth a read"), server.itemsIn("flipboard/magazine%2F900"))
    }

    @Test
    fun flipsAnUploadedPhotoWithACaptionIntoTheMagazine() {
        val flip = openComposerInCityDesk()
        val model = ViewModelProvider(flip)[CreateFlipViewModel::class.java]
        // The photo the user picked in the photo step, uploaded to the URL the server reserved.
        val photo = java.io.File(flip.cacheDir, "harbour.png").apply {
            // Writes a 40 by 30 PNG into the cache directory, so the upload sends a real file.
            outputStream().use { android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The upload runs asynchronously; the wait below watches its result in submitStateFlow.
        model.startImageUpload(flip, android.net.Uri.fromFile(photo), false) {}
        await { model.submitStateFlow.value is FlipContentItem.UploadedImage }
        // The URL the server reserved; it is used to check both the upload and the stored item.
        val uploaded = (model.submitStateFlow.value as FlipContentItem.UploadedImage).imageUrl
        captionAndAdd(flip, "Harbour at dawn")

        assertTrue(server.hasUploaded(uploaded))
        // For a photo, the stored content is the uploaded image's URL.
        assertEquals(listOf("$uploaded | Harbour at dawn"), server.itemsIn("flipboard/magazine%2F900"))
    }

    @Test
    fun aUserWithNoMagazineIsSentToCreateOne() {
        // Replaces the logged-in user with a fresh session whose only account has a confirmed
        // e-mail.
        FlipboardManager.instance.switchUser(UserSession("1004").apply {
            accounts["flipboard:1004"] = Account(this, UserService().apply { service = "flipboard"; userid = "1004"; name = "Robin New"; confirmedEmail = true })
        })
        val origin = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        // Starts the composer from origin for this URL.
        SocialHelper.flipUrl(origin, server.baseUrl + "/article/news-1", null, "test")
        val flip = AppHarness.start(shadowOf(origin).nextStartedActivity)
        // The button's label is the string resource upper-cased, matching how it is rendered.
        val create = flip.getString(R.string.create_magazine_title).uppercase()
        await { shows(create) }
        compose.onNodeWithText(create).performClick()
        // peek leaves the intent in place so the next line can take it.
        await { shadowOf(flip).peekNextStartedActivityForResult() != null }

        val started = shadowOf(flip).nextStartedActivityForResult.intent
        // The started screen is picked by the presenter type's ordinal; -1 would mean the extra is
        // missing.
        assertEquals(PresenterType.MagazineCreateOrEdit.ordinal, started.getIntExtra("extra_presenter_type", -1))
        // Nothing was flipped into City Desk.
        assertTrue(server.itemsIn("flipboard/magazine%2F900").isEmpty())
    }
}
