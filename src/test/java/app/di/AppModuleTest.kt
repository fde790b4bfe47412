/*
 * Robolectric tests of the app's dependency wiring, run against a ReplacementServer that setUp
 * starts and points the app at, and that tearDown unpoints. The first test builds a plain
 * activity, takes the flip composer and custom-feed view models through ViewModelProvider, and
 * checks that they use the manager's current user and reach the server. It then signs in a second
 * user and checks that a newly made composer follows that user. The other two tests install a
 * BranchProvider on the manager's instance, open a screen and check that the screen or its view
 * model got that provider. Both reset it to null and destroy the activity in a finally block.
 */
package app.di

import org.robolectric.Shadows.shadowOf
import android.os.Looper
import android.content.Context
import app.injection.ActivityComponent
import androidx.lifecycle.ViewModelProvider
import branch.BranchOff
import branch.BranchProvider
import com.flipboard.data.models.ValidSectionLink
import embedded.EmbeddedItem
import flipboard.activities.AppViewModelFactory
import flipboard.activities.SectionActivity
import flipboard.activities.SectionFeedViewModel
import flipboard.gui.section.SectionLinkHandler
import com.flipboard.flip.CreateFlipViewModel
import com.flipboard.flip.FlipContentItem
import com.flipboard.customFeed.CustomFeedViewModel
import flipboard.activities.FlipboardActivity
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.boxer.AppHarness
import flipboard.boxer.BoxerApplication
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import replacementserver.ReplacementServer

/** The dependency component (part P22) joined to the program: the start's hub and the screens' view models. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppModuleTest {
    /**
     * Reassigned in setUp before every test, so its baseUrl is only meaningful once setUp has run.
     */
    private lateinit var server: ReplacementServer

    @Before
    fun setUp() {
        // The server must be running before pointAppAt is called, since pointAppAt is handed the
        // started server.
        server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
    }

    /**
     * Unpoints the app after every test, so the next test does not start out aimed at this test's
     * server.
     */
    @After
    fun tearDown() = AppHarness.unpointApp()

    @Test
    fun startTakesTheHubAndTheFlipComposerItsUserFromTheModule() {
        // The cast holds only because the lazily loaded application is a BoxerApplication; its
        // service must be the very object held as the manager's singleton.
        val app = RuntimeEnvironment.getApplication() as BoxerApplication
        assertSame(FlipboardManager.instance, app.service)

        val controller = Robolectric.buildActivity(FlipboardActivity::class.java).also {
            // The theme is set on the not-yet-created activity because setup runs onCreate, and
            // AppCompat views need an AppCompat theme by then.
            it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat)
            it.setup()
        }
        val activity = controller.get()
        // Going through ViewModelProvider with the activity uses its default factory; the
        // exact-class check below rules out any subclass being handed back.
        val model = ViewModelProvider(activity)[CreateFlipViewModel::class.java]
        assertEquals(CreateFlipViewModel::class.java, model.javaClass)
        // The screen's component made it, handing it the user store: the hub's signed-in user.
        assertTrue(CreateFlipViewModel::class.java.name in (activity.generatedComponent() as ActivityComponent).injectableActivityClasses())
        // assertSame requires the model to hold the same user object, not an equal copy.
        assertSame(FlipboardManager.instance.currentUser, model.userRepository)
        // No Flipboard account is signed in: the module's profile name falls back to "your profile", the email is unconfirmed.
        assertEquals(app.getString(flipboard.core.R.string.your_profile), model.currentUserName())
        assertFalse(model.isCurrentUserEmailVerified())
        // The component's service is the app's: a pasted URL is looked up, and the custom feed's {uid} calls reach the server.
        model.setUrlAndContinue(server.baseUrl + "/article/news-1")
        val feeds = ViewModelProvider(activity)[CustomFeedViewModel::class.java]
        feeds.onAddRssFeedSelected(server.baseUrl + "/v1/static/city-news.rss")
        // Polls at most 100 times and settles only while either result is still missing, so the
        // wait ends as soon as both have arrived; if time runs out, the assertions below report
        // the state that was reached.
        repeat(100) { if (model.submitStateFlow.value !is FlipContentItem.SelectedWebsite || feeds.selectedSources.value.isEmpty()) AppHarness.settle(100) }
        // The state's toString is the failure message, so a wrong state shows what the flow
        // actually held.
        assertTrue(model.submitStateFlow.value.toString(), model.submitStateFlow.value is FlipContentItem.SelectedWebsite)
        assertEquals(1, feeds.selectedSources.value.size)
        // The first activity is destroyed and the main looper drained before the next sign-in, so
        // its pending tasks do not run under the new user.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()

        // Another user signs in in the same run: the composer opened now works for that user.
        AppHarness.signIn("sam")
        val next = Robolectric.buildActivity(FlipboardActivity::class.java).also {
            it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat)
            it.setup()
        }
        val samsModel = ViewModelProvider(next.get())[CreateFlipViewModel::class.java]
        // The second model's repository carries the new account's uid, so it was made for the user
        // signed in now, not the user the first composer had.
        assertEquals("1001", samsModel.userRepository.uid)
        // Its avatar is the account's profile image, not the account's id.
        assertTrue(samsModel.getAvatarUrl("flipboard"), samsModel.getAvatarUrl("flipboard").endsWith("/image/sam-avatar.png"))
        next.pause().stop().destroy()
        // Signing out leaves the manager without this user for the tests that follow.
        AppHarness.signOut()
    }

    @Test
    fun sectionScreenTakesItsViewModelFromTheActivitiesFactoryWithTheHubsBranchProvider() {
        var askedForInvite = false
        // Delegation to BranchOff keeps every other interface method as BranchOff defines it; only
        // getInvite is replaced, returning null and recording that it was called.
        FlipboardManager.instance.branchProvider = object : BranchProvider by BranchOff {
            override fun getInvite(context: Context): EmbeddedItem? = null.also { askedForInvite = true }
        }
        val link = ValidSectionLink("flipboard/topic%2Fnews", feedType = "topic", title = "News")
        val intent = SectionLinkHandler.build(link).createIntent(RuntimeEnvironment.getApplication(), "briefing")
        val controller = Robolectric.buildActivity(SectionActivity::class.java, intent).setup()
        val activity = controller.get()
        try {
            // One source: the screen's view model is the one the activities' factory hands on to the screen's component.
            assertTrue(activity.defaultViewModelProviderFactory is AppViewModelFactory)
            assertTrue(SectionFeedViewModel::class.java.name in (activity.generatedComponent() as ActivityComponent).injectableActivityClasses())
            // The provider and the activity's own property must yield the same instance, which
            // holds only if both come from one ViewModelStore through the same factory.
            assertSame(ViewModelProvider(activity)[SectionFeedViewModel::class.java], activity.feedViewModel)
            activity.feedViewModel.showBranchDialog(activity)
            // showBranchDialog reaching getInvite shows that the view model uses the provider set
            // on the manager when the test runs.
            assertTrue(askedForInvite)
        } finally {
            // Reset in finally so that a failed assertion still leaves no stub provider on the
            // shared manager.
            FlipboardManager.instance.branchProvider = null
            controller.pause().stop().destroy()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun firstLaunchCoverIsInjectedThroughItsBaseWithTheComponentsBranchProvider() {
        val controller = Robolectric.buildActivity(FirstLaunchCoverActivity::class.java)
        val provider = object : BranchProvider by BranchOff {}
        // The provider is set after buildActivity but before setup, because setup runs the
        // creation steps that inject the activity; setting it afterwards would come too late.
        FlipboardManager.instance.branchProvider = provider
        try {
            controller.setup()
            // Identity check: the activity holds exactly the object placed on the manager.
            assertSame(provider, controller.get().branchProvider)
        } finally {
            FlipboardManager.instance.branchProvider = null
            controller.pause().stop().destroy()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
