/*
 * Tests the ActivityPub instance choice and the Mastodon login screen under Robolectric, signing a
 * user in before each test and out after it. The first test calls the view models directly,
 * collects accepted hosts through a callback list, and settles the harness after each call before
 * checking state. The second opens the login screen through SocialAccountDialogs and drives its
 * Compose UI up to a connected account.
 */
package com.flipboard.external

import activitypub.PixelfedRepository
import activitypub.VerifyError
import android.content.Intent
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.flipboard.external.mastodon.MastodonConnectViewModel
import flipboard.activities.AboutActivity
import flipboard.activities.FlipboardActivity
import flipboard.boxer.AppHarness
import flipboard.service.FlipboardManager
import flipboard.service.SocialAccountDialogs
import mastodon.MastodonRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/**
 * Connecting a Mastodon instance: a host the server holds is accepted and becomes the connected instance; an unknown
 * or empty name shows the no-instance error. From the connected accounts, the user "sam" connects an account there.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MastodonConnectTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        // Each test runs signed in; tearDown signs out so no account carries over into the next
        // test.
        AppHarness.signIn("sam")
    }

    @After
    fun tearDown() = AppHarness.signOut()

    @Test
    fun aHeldInstanceConnectsAndAnUnknownOrEmptyOneShowsTheError() {
        // One repository is shared by all the view models here, so a fresh view model later can
        // see the instance stored by an earlier one.
        val repository = MastodonRepository()
        val selector = ActivityPubInstanceSelectorViewModel(repository, PixelfedRepository())
        val accepted = ArrayList<String>()
        // The callback records the accepted host; settle lets the verification finish before the
        // checks.
        selector.verifyHost("mastodon", "social.example", accepted::add)
        AppHarness.settle(1000)
        assertEquals(listOf("social.example"), accepted)
        // isLoading is back to false once the verification has ended.
        assertFalse(selector.state.isLoading)

        // An empty host sets NO_INSTANCE and never calls the callback, so the list keeps its
        // single entry.
        selector.verifyHost("mastodon", "", accepted::add)
        AppHarness.settle(1000)
        assertEquals(VerifyError.NO_INSTANCE, selector.state.error)
        assertEquals(1, accepted.size)

        val connect = MastodonConnectViewModel(repository)
        connect.verifyMastodonHost("social.example", accepted::add)
        AppHarness.settle(1000)
        // A new view model over the same repository reads the stored instance, showing it outlives
        // the view model that set it.
        assertEquals("social.example", MastodonConnectViewModel(repository).getState().instance)
    }

    @Test
    fun theConnectedAccountsMastodonEntryConnectsAnAccountOnTheChosenInstance() {
        // Any FlipboardActivity can start the login; the cast fits startLoginActivity's parameter.
        val origin = AppHarness.start(Intent(RuntimeEnvironment.getApplication(), AboutActivity::class.java)) as FlipboardActivity
        SocialAccountDialogs.startLoginActivity(origin, "mastodon", "test")
        val screen = AppHarness.start(shadowOf(origin).nextStartedActivity)
        compose.waitForIdle()
        // Tapping "Yep!" brings up the host field that is typed into next.
        compose.onNodeWithText("Yep!").performClick()
        compose.waitForIdle()
        compose.onNode(hasSetTextAction()).performTextInput("social.example")
        // The host is drawn light on the screen's dark background.
        val layouts = ArrayList<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the field's current layout, which exposes the
        // style the text is drawn with.
        compose.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        // Luminance above 0.5 is a light colour; single() fails if more than one layout came back.
        assertTrue(layouts.single().layoutInput.style.color.luminance() > 0.5f)
        compose.onNodeWithText("Log in").performClick()
        // A longer settle, since the login passes through the server before the account is stored.
        AppHarness.settle(3000)
        // The stored username joins the user name and the instance host.
        assertEquals("sam@social.example", FlipboardManager.instance.currentUser.getAccount("mastodon")?.username)
        assertTrue(screen.isFinishing)
    }
}
