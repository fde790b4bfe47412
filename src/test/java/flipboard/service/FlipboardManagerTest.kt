/*
 * Tests FlipboardManager's threading helpers, its preference files and its first-launch state.
 * setUp builds a fresh manager each time from the main Looper's Handler and thread. The Looper
 * runs in PAUSED mode, so work posted to the main thread runs only when the test idles it. That is
 * what lets the tests see the order of direct and posted work.
 */
package flipboard.service

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class FlipboardManagerTest {
    private lateinit var manager: FlipboardManager
    /**
     * Every manager here gets this as its main thread, and the tests compare against it to see
     * where work ran.
     */
    private val mainThread = Looper.getMainLooper().thread

    @Before
    fun setUp() {
        manager = FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), mainThread)
    }

    @Test
    fun backgroundWorkRunsOffTheMainThread() {
        val ranOn = arrayOfNulls<Thread>(2)
        val done = CountDownLatch(2)
        FlipboardManager.runInBackground { ranOn[0] = Thread.currentThread(); done.countDown() }
        manager.runOnIo { ranOn[1] = Thread.currentThread(); done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        // Work from runInBackground and from runOnIo must each leave the main thread. Each block
        // records its thread before counting down.
        ranOn.forEach { assertNotSame(mainThread, it) }
    }

    @Test
    fun mainThreadWorkRunsOnTheMainLooper() {
        // From a background thread, runOnMainFunction lands on the main thread once its Looper runs.
        var ranOn: Thread? = null
        val posted = CountDownLatch(1)
        // The latch only shows that the post was made. ranOn stays null until the paused main
        // Looper is idled below.
        Thread { manager.runOnMainFunction { ranOn = Thread.currentThread() }; posted.countDown() }.start()
        assertTrue(posted.await(5, TimeUnit.SECONDS))
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(mainThread, ranOn)

        // On the main thread, runOnMain runs at once while postOnMainThread waits for the Looper.
        val order = ArrayList<String>()
        // Posting first and running directly second still gives "direct" before "posted". On the
        // main thread runOnMain runs at once, while the post waits in the queue.
        manager.postOnMainThread { order.add("posted") }
        manager.runOnMain { order.add("direct") }
        assertEquals(listOf("direct"), order)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("direct", "posted"), order)
    }

    @Test
    fun settingsAreOneFileUnderEveryName() {
        // A value written through the settings preferences is read back by both manager.prefs and
        // sharedPreferences, so all three are one file. The user preferences are a separate file
        // and do not hold the value.
        PreferencesStore.getSettingsPreferences().edit().putString("k", "v").commit()
        assertEquals("v", manager.prefs.getString("k", null))
        assertEquals("v", PreferencesStore.sharedPreferences().getString("k", null))
        assertEquals(null, PreferencesStore.getUserPreferences().getString("k", null))
    }

    @Test
    fun firstLaunchLastsUntilMarkedDoneAndTheDeviceIdStays() {
        assertTrue(manager.isFirstLaunch)
        val udid = manager.udid
        // A second manager built after markFirstLaunchDone reads the stored flag and the same
        // udid. Both therefore persist across instances.
        manager.markFirstLaunchDone()
        val next = FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), mainThread)
        assertEquals(false, next.isFirstLaunch)
        assertEquals(udid, next.udid)
    }
}
