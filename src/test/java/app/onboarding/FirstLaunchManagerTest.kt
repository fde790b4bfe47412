/*
 * Drives FirstLaunchManager's end-of-first-launch and pending-account checks against a
 * FlipboardManager built fresh in setUp. It then reads the results back from that manager, from
 * OnboardingStore and from FirstLaunchManager's own fields. Before each test, setUp wipes the
 * manager's preferences and resets FirstLaunchManager.topicInfos, so no stored flag or topic list
 * carries over between cases.
 */
package app.onboarding

import ads.OnboardingStore
import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import flipboard.model.UserService
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.UserSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** How the end of the first-launch flow leaves the onboarding state, which the router and the home screen read. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FirstLaunchManagerTest {
    private lateinit var manager: FlipboardManager

    @Before
    fun setUp() {
        manager = FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        // commit writes synchronously, so the cleared preferences are in place before the test
        // body runs.
        manager.prefs.edit().clear().commit()
        FirstLaunchManager.topicInfos = emptyList()
    }

    @Test
    fun aNewAnonymousUserEndsFirstLaunchWithOnboardingPending() {
        // Taken in seconds, the unit the privacy stamp is compared in, and before the call, so any
        // stamp set during the call is at least this value.
        val before = System.currentTimeMillis() / 1000
        FirstLaunchManager.finishFirstLaunch(false, "firstlaunch")
        assertFalse(manager.isFirstLaunch)
        assertEquals(0, OnboardingStore.state)
        assertTrue(OnboardingStore.getIsOnboardingPending())
        // The policy counts as seen now, so its update dialog stays quiet until a newer policy.
        assertTrue(FirstLaunchManager.privacyPolicyLastSeenSeconds >= before)
    }

    @Test
    fun aLoginToAnExistingAccountSkipsThePrivacyStamp() {
        // Passing true in place of false expects state 3 instead of 0, and the stamp stays at its
        // cleared value of 0.
        FirstLaunchManager.finishFirstLaunch(true, "firstlaunch")
        assertFalse(manager.isFirstLaunch)
        assertEquals(3, OnboardingStore.state)
        assertEquals(0L, FirstLaunchManager.privacyPolicyLastSeenSeconds)
    }

    @Test
    fun pendingAccountDetailsCountOnlyForASignedInUser() {
        manager.prefs.edit().putBoolean("pref_pending_account_details", true).commit()
        // The stored flag alone gives false while no user with a flipboard account is switched in.
        assertFalse(FirstLaunchManager.hasPendingAccountDetails())
        val user = UserSession("42")
        // The map key joins the service and user id, matching the UserService set on the account.
        user.accounts["flipboard:42"] = Account(user, UserService().apply { service = "flipboard"; userid = "42" })
        manager.switchUser(user)
        assertTrue(FirstLaunchManager.hasPendingAccountDetails())
    }
}
