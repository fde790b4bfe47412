package app.consent2

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * What each consent status allows: with a campaign switched off everything is allowed; switched on
 * and nothing stored yet, the status is pending and nothing is allowed; once stored, a campaign that
 * applies allows only with the user's consent string.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConsentManagerTest {
    private val context: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        FlipboardManager(context, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        PreferencesStore.getSettingsPreferences().edit().clear().commit()
        ConsentManager.clearAllConsentData(context)
    }

    /** The internal tools' override of both campaigns: 1 forces them on, 2 off. */
    private fun overrideCampaigns(mode: String) {
        PreferencesStore.getSettingsPreferences().edit()
            .putString("pref_key_override_enable_ccpa_consent", mode)
            .putString("pref_key_override_enable_gdpr_consent", mode)
            .commit()
    }

    /** What the consent library keeps once the user answered its message. */
    private fun storeConsent(campaign: String, applies: Boolean, consent: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().apply {
            putBoolean("sp.$campaign.applies", applies)
            if (consent != null) putString(if (campaign == "gdpr") "sp.gdpr.euconsent" else "sp.ccpa.uspstring", consent)
        }.commit()
    }

    @Test
    fun switchedOffCampaignsAllowEverythingAndWaitForNothing() {
        overrideCampaigns("2")
        assertTrue(ConsentManager.hasCcpaConsent())
        assertTrue(ConsentManager.hasGdprConsent())
        assertFalse(ConsentManager.isConsentStatusPending)
    }

    @Test
    fun switchedOnWithNothingStoredIsPendingAndAllowsNothing() {
        overrideCampaigns("1")
        assertTrue(ConsentManager.isConsentStatusPending)
        assertFalse(ConsentManager.hasCcpaConsent())
        assertFalse(ConsentManager.hasGdprConsent())
    }

    @Test
    fun aStoredStatusAllowsWhereTheCampaignDoesNotApplyOrTheUserConsented() {
        overrideCampaigns("1")
        storeConsent("gdpr", applies = true, consent = null)
        assertFalse(ConsentManager.isConsentStatusPending)
        assertFalse(ConsentManager.hasGdprConsent())
        assertTrue(ConsentManager.hasCcpaConsent())

        storeConsent("gdpr", applies = true, consent = "CPxyz")
        assertTrue(ConsentManager.hasGdprConsent())
    }
}
