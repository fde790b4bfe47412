/*
 * Checks that BriefingProfileShim finishes at once and forwards by its page_type extra. A user is
 * signed in through AppHarness before each test and signed out after it. routed() returns the
 * forwarded intent, which each test starts in order to read the resulting screen.
 */
package flipboard.activities

import android.content.Intent
import app.drawer.SocialNetworksFragment
import flipboard.boxer.AppHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/** The profile shim routes by page_type: to the profile screen (the signed-in user's profile from the server) or to the connected accounts. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ProfileActivityTest {
    /**
     * With lazy application loading on, the application is created on first use; the getter
     * fetches it on each access.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AppHarness.signIn("alex")
    }

    @After
    fun tearDown() = AppHarness.signOut()

    private fun routed(pageType: Int?): Intent {
        // The extra is only put when pageType is non-null, so null runs the shim with no page_type
        // at all rather than a default.
        val shim = AppHarness.start(Intent(app, BriefingProfileShim::class.java).apply { pageType?.let { putExtra("page_type", it) } })
        assertTrue(shim.isFinishing)
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun theShimOpensTheProfileWhichShowsTheUserAndMagazines() {
        val opened = routed(null)
        assertEquals(ProfileActivity::class.java.name, opened.component?.className)
        val profile = AppHarness.start(opened)
        AppHarness.settle()
        val texts = AppHarness.visibleTexts(profile)
        // containsAll ignores order and any other texts on the screen.
        assertTrue(texts.toString(), texts.containsAll(listOf("Profile", "Alex Plus", "City Desk", "Alex's Picks")))
    }

    @Test
    fun pageTypeOneOpensTheConnectedAccounts() {
        val opened = routed(1)
        assertEquals(GenericFragmentActivity::class.java.name, opened.component?.className)
        val accounts = AppHarness.start(opened) as GenericFragmentActivity
        AppHarness.settle()
        assertEquals("Connected accounts", accounts.title)
        // single() also fails if the activity holds more than one fragment.
        assertTrue(accounts.supportFragmentManager.fragments.single() is SocialNetworksFragment)
    }
}
