/*
 * Checks which of the current user's sections the TV table of contents lists. Of four sections,
 * the screen must show the video one, the tv one and the topic marked with a video icon, in the
 * order they were added. It must leave the plain topic out.
 */
package flipboard.tv

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import flipboard.boxer.AppHarness
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FlipboardTvTocActivityTest {
    @Test
    fun listsTheUsersTvSections() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // Constructing the manager makes it FlipboardManager.instance, which the next line and the
        // activity read.
        FlipboardManager(context, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        FlipboardManager.instance.currentUser.sections.apply {
            add(Section("flipboard/topic%2Fnews", "topic", "News", "flipboard", null, false))
            add(Section("flipboard/video%2Fdocs", "video", "Documentaries", "flipboard", null, false))
            add(Section("flipboard/tv%2Fnews", "tv", "TV News", "flipboard", null, false))
            // A plain topic that is listed only because its meta has videoIcon set.
            add(Section("flipboard/topic%2Fsports", "topic", "Sports", "flipboard", null, false).apply { meta.videoIcon = true })
        }
        val activity = AppHarness.start(android.content.Intent(context, FlipboardTvTocActivity::class.java).putExtra("extra_nav_from", "test"))
        assertEquals(listOf("Documentaries", "TV News", "Sports"), AppHarness.visibleTexts(activity))
    }
}
