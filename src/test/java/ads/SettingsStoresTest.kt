/*
 * Exercises two settings stores against a FlipboardManager that is built fresh before each test on
 * the main looper. One test covers the onboarding state and which values count as pending. The
 * other covers the saved day/night theme mode, its effect on AppCompat's default night mode, and
 * its fallback when nothing is stored.
 */
package ads

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.test.core.app.ApplicationProvider
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsStoresTest {
    @Before
    fun setUp() {
        // The manager is not kept in a variable; only its construction is needed before the stores
        // are used.
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    @Test
    fun onboardingIsPendingOnlyInStatesZeroAndThree() {
        // Of the tested states, only 0 and 3 count as pending; each pair's state is named in the
        // failure message.
        for ((state, pending) in listOf(0 to true, 3 to true, 1 to false, 2 to false)) {
            OnboardingStore.state = state
            assertEquals("state $state", pending, OnboardingStore.getIsOnboardingPending())
        }
        // Clearing sets the state to -1, which is not pending.
        OnboardingStore.clearState()
        assertEquals(-1, OnboardingStore.state)
        assertFalse(OnboardingStore.getIsOnboardingPending())
    }

    @Test
    fun savedThemeModeIsAppliedAndFallsBackToSystem() {
        // Saving stores the mode and also applies it, so DARK shows up as MODE_NIGHT_YES.
        DayNightTheme.saveMode(DayNightTheme.ThemeMode.DARK)
        assertEquals(DayNightTheme.ThemeMode.DARK, DayNightTheme.savedMode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        // Removing the stored key directly shows that a missing value reads back as SYSTEM.
        PreferencesStore.getSettingsPreferences().edit().remove("pref_key_day_night_mode").commit()
        assertTrue(DayNightTheme.savedMode == DayNightTheme.ThemeMode.SYSTEM)
        DayNightTheme.applyCurrentMode() // later tests run in the system's (day) mode again
    }
}
