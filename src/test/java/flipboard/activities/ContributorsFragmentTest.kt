package flipboard.activities

import ads.IntentFactory
import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import flipboard.boxer.AppHarness
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A magazine's contributors screen, opened as the magazine's settings menu opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ContributorsFragmentTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        AppHarness.pointAppAt(AppHarness.startServer())
        FlipboardManager(app, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    @After
    fun tearDown() = AppHarness.unpointApp()

    @Test
    fun theScreenListsTheContributorsTheServerHolds() {
        val magazine = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        IntentFactory.openContributors(magazine, "flipboard/magazine%2F777", "magazine_settings")
        AppHarness.settle()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(GenericFragmentActivity::class.java.name, next.component?.className)
        val screen = AppHarness.start(next)
        AppHarness.settle()
        val texts = AppHarness.visibleTexts(screen)
        assertTrue(texts.toString(), "Contributors" in texts)
        assertTrue(texts.toString(), "2 members" in texts)
        assertTrue(texts.toString(), "Sam Reader" in texts && "Alex Plus" in texts)
    }
}
