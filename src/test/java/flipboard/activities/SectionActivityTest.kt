package flipboard.activities

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.flipboard.data.models.ValidSectionLink
import flipboard.boxer.AppHarness
import flipboard.gui.section.SectionLinkHandler
import flipboard.service.FlipboardManager
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Opening a section the way a tapped topic link does: the section screen fetches the section and shows its items. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SectionActivityTest {

    @Before
    fun setUp() {
        AppHarness.pointAppAt(AppHarness.startServer())
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    private fun openNews(): List<String> {
        val link = ValidSectionLink("flipboard/topic%2Fnews", feedType = "topic", title = "News")
        val intent = SectionLinkHandler.build(link).createIntent(ApplicationProvider.getApplicationContext(), "briefing")
        val activity = AppHarness.start(intent)
        AppHarness.settle()
        return AppHarness.visibleTexts(activity)
    }

    @Test
    fun onAPhoneTheSectionListsItsItems() {
        val texts = openNews()
        // The feed's action bar names the topic as the first commit formats it.
        assertTrue(texts.toString(), "# News" in texts)
        assertTrue(texts.toString(), "City council approves new river bridge" in texts)
        assertTrue(texts.toString(), "Rail strike called off after late-night talks" in texts)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun onATabletTheSectionFlipsThroughPagesOfItsItems() {
        val texts = openNews()
        // The first page: the section's toolbar over its first items.
        assertTrue(texts.toString(), "News" in texts)
        assertTrue(texts.toString(), "City council approves new river bridge" in texts)
    }
}
