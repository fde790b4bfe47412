package ats.helper

import android.app.Application
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LREmailIdentifier
import com.selmemex.ats.model.SdkStatus
import flipboard.boxer.AppHarness
import network.ApiClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The ad identity helper as its SDK starts it: set the context, initialize with the placement. Without consent the
 * start is refused; once the consent tool stores consent the helper starts again by itself, and an envelope asked
 * for comes from the envelope server (the replacement server) and is stored on the device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AtsManagerHelperTest {
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun tearDown() {
        ApiClient.serverOverride = null
    }

    private fun <T> awaitValue(read: () -> T?): T {
        repeat(100) { read()?.let { return it }; AppHarness.settle(100) }
        return read() ?: error("nothing came")
    }

    @Test
    fun refusesWithoutConsentThenLoadsAndStoresTheEnvelope() {
        val server = AppHarness.startServer()
        ApiClient.serverOverride = server.baseUrl
        var started: Pair<Boolean, AtsError?>? = null
        AtsManagerHelper.setContext(context)
        AtsManagerHelper.initialize(LRAtsConfiguration("placement-1")) { ok, error -> started = ok to error }

        assertEquals(false to AtsError("No consent provided by user!"), awaitValue { started })
        assertEquals(SdkStatus.ERROR, AtsManagerHelper.getStatus())

        // The consent tool stores GDPR consent (purpose 1, the SDK's vendor): the helper starts again.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("IABTCF_TCString", "CPconsent").putString("IABTCF_PurposeConsents", "1111111111").commit()
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("IABTCF_VendorConsents", "0".repeat(96) + "1").commit()
        awaitValue { AtsManagerHelper.getStatus().takeIf { it == SdkStatus.READY } }

        var answer: Pair<Envelope?, AtsError?>? = null
        AtsManagerHelper.getEnvelope(LREmailIdentifier(sha256 = "5e884898da28047151d0e56f8dc62927")) { envelope, error -> answer = envelope to error }
        val envelope = awaitValue { answer }.let { (envelope, error) -> assertEquals(null, error); envelope!!.envelope }

        assertEquals("4/sha256:5e884898da28047151d0e56f8dc62927", server.atsEnvelopes[envelope])
        assertEquals(envelope, AtsManagerHelper.getDatabase()!!.load()!!.envelope)
    }
}
