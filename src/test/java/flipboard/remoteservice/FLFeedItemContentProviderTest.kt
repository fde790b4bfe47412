/*
 * Queries the feed-items content provider through the app's ContentResolver and reads back the
 * title column. The section id, language code, country code and content type are passed as the
 * selection arguments. setUp starts the local test server, points the app at it and builds a
 * FlipboardManager before any query runs, so the provider has a manager and a feed source to
 * answer from.
 */
package flipboard.remoteservice

import android.app.Application
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import flipboard.boxer.AppHarness
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FLFeedItemContentProviderTest {
    private val context get() = ApplicationProvider.getApplicationContext<Application>()
    private val uri = Uri.parse("content://flipboard.remoteservice.feeds/feeditems")

    @Before
    fun setUp() {
        AppHarness.pointAppAt(AppHarness.startServer())
        FlipboardManager(context, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    /**
     * Reads each row's title until moveToNext returns false, and use closes the cursor afterwards.
     * A null cursor from query fails here at !!.
     */
    private fun titles(vararg args: String): List<String> =
        context.contentResolver.query(uri, null, null, arrayOf(*args), null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow("title")) else null }.toList()
        }

    @Test
    fun answersWithTheSectionsTextItems() {
        assertEquals(
            listOf("City council approves new river bridge", "Rail strike called off after late-night talks",
                "Heavy snow expected across the north this weekend"),
            titles("flipboard/topic%2Fnews", "en", "US", "TEXT").take(3))
    }

    @Test
    fun anUnknownSectionOrContentTypeGivesAnEmptyCursor() {
        // An unknown section gives zero rows rather than an error, and so do a lowercase "text"
        // and a type other than TEXT. So the content type must match exactly, including case.
        assertEquals(emptyList<String>(), titles("flipboard/topic%2Fnothing", "en", "US", "TEXT"))
        assertEquals(emptyList<String>(), titles("flipboard/topic%2Fnews", "en", "US", "text"))
        assertEquals(emptyList<String>(), titles("flipboard/topic%2Fnews", "en", "US", "AUDIO"))
    }
}
