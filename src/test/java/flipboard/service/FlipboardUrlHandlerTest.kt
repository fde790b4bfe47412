/*
 * Checks which URIs FlipboardUrlHandler.handleUrl takes over and what it starts for them, reading
 * the started Intent from Robolectric's shadow of the application. When it returns true, the
 * section activity has been started with the section id and the nav-from source as extras. When it
 * returns false, nothing is started and the link is left to the caller.
 */
package flipboard.service

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import flipboard.gui.section.SectionLinkHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FlipboardUrlHandlerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun showSectionLinksOpenTheSection() {
        // The section id is encoded as a single path segment, and the started intent carries it
        // decoded, with its slashes restored.
        val uri = Uri.parse("flipboard://showSection/" + Uri.encode("auth/flipboard/curator/magazine/123"))
        assertTrue(FlipboardUrlHandler.handleUrl(app, uri, "notification_list", null))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(SectionLinkHandler.SECTION_ACTIVITY, started.component?.className)
        assertEquals("auth/flipboard/curator/magazine/123", started.getStringExtra(SectionLinkHandler.EXTRA_SECTION_ID))
        assertEquals("notification_list", started.getStringExtra(SectionLinkHandler.EXTRA_NAV_FROM))
    }

    @Test
    fun aSectionIdAsWrittenKeepsItsEncodedSlash() {
        // Here the id already contains its own %2F and is not encoded again. It reaches the extra
        // exactly as written, still holding %2F.
        assertTrue(FlipboardUrlHandler.handleUrl(app, Uri.parse("flipboard://showSection/flipboard/topic%2Ffood"), "notification_list", null))
        assertEquals("flipboard/topic%2Ffood", shadowOf(app).nextStartedActivity.getStringExtra(SectionLinkHandler.EXTRA_SECTION_ID))
    }

    @Test
    fun otherLinksAreLeftToTheCaller() {
        assertFalse(FlipboardUrlHandler.handleUrl(app, Uri.parse("https://example.com/story"), "advertisement", null))
        // An empty section id and an unknown host both return false, as the web link does.
        // nextStartedActivity is then null, so nothing was started for any of the three.
        assertFalse(FlipboardUrlHandler.handleUrl(app, Uri.parse("flipboard://showSection/"), "advertisement", null))
        assertFalse(FlipboardUrlHandler.handleUrl(app, Uri.parse("flipboard://unknown/x"), "advertisement", null))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
