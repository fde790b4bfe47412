/*
 * Opens a section screen and counts the consent-status events that follow, once with nothing
 * stored and once with a stored GDPR consent. setUp points the app at a test server, constructs
 * the FlipboardManager, clears all consent data and switches the GDPR campaign on through its
 * override preference. The helper subscribes before starting the screen and disposes after
 * settling, so only events from that one opening are counted.
 */
package app.consent2

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.flipboard.data.models.ValidSectionLink
import flipboard.boxer.AppHarness
import flipboard.gui.section.SectionLinkHandler
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The consent check the section screen runs on resume: it asks the consent library only while no consent is stored. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConsentCheckTest {
    /**
     * A getter, so each use fetches the application context anew.
     */
    private val context: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        AppHarness.pointAppAt(AppHarness.startServer())
        FlipboardManager(context, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        ConsentManager.clearAllConsentData(context)
        // The override value "1" switches the GDPR campaign on, so the check has something to ask
        // about.
        PreferencesStore.getSettingsPreferences().edit().putString("pref_key_override_enable_gdpr_consent", "1").commit()
    }

    private fun consentAnswersOnOpeningASection(): Int {
        var answers = 0
        // Counts every emission; the subscription is disposed before returning, so the next call
        // counts from zero.
        val subscription = ConsentManager.consentStatusFlow.events().subscribe { answers++ }
        val link = ValidSectionLink("flipboard/topic%2Fnews", feedType = "topic", title = "News")
        AppHarness.start(SectionLinkHandler.build(link).createIntent(context, "briefing"))
        // Settles with 500 so the screen's resume and the consent call run before the count is
        // read.
        AppHarness.settle(500)
        subscription.dispose()
        return answers
    }

    @Test
    fun asksForConsentUntilOneIsStored() {
        assertEquals(1, consentAnswersOnOpeningASection())

        // Stores an applying GDPR status together with a consent string in the default
        // preferences, where the consent library keeps them; the second opening must then ask
        // nothing.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sp.gdpr.applies", true).putString("sp.gdpr.euconsent", "CPxyz").commit()
        assertEquals(0, consentAnswersOnOpeningASection())
    }
}
