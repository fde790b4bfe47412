package widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.TextView
import flipboard.boxer.AppHarness
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import replacementserver.ReplacementServer

/** The home screen widgets (issue 12): filled with the items of their section from the server. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class WidgetJobsTest {
    private lateinit var server: ReplacementServer

    @Before
    fun setUp() {
        server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
        FlipboardManager.instance.markFirstLaunchDone()
    }

    @After
    fun tearDown() {
        FlipboardManager.instance.logout()
        AppHarness.unpointApp()
    }

    @Test
    fun bothWidgetsShowTheFirstItemOfTheirSectionOnceItsUpdaterReportsIt() {
        val widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
        // the host's update of a placed widget, sent to its provider as the system sends it
        val app = RuntimeEnvironment.getApplication()
        fun update(provider: Class<*>, id: Int) = app.sendBroadcast(Intent(app, provider)
            .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        // the widgets' chosen section, which the new user has before signing in too
        AppHarness.settle(500)
        val news = FlipboardManager.instance.currentUser.sections.first { it.remoteId == "flipboard/topic%2Fnews" }
        // Placed while signed out, the primary widget shows its sample.
        val primary = widgets.createWidget(PrimaryWidgetProvider::class.java, flipboard.core.R.layout.appwidget_loading_medium)
        Widget.prefs().edit().putString("${primary}Section", news.sectionId).commit()
        update(PrimaryWidgetProvider::class.java, primary)
        AppHarness.settle(1000)
        assertNotNull(widgets.getViewFor(primary).findViewById(flipboard.core.R.id.appwidget_sample))
        // After sign-in both it and the compact widget placed then show the signed-in user's section.
        val manager = FlipboardManager.instance
        manager.loginUser(manager.apiClient.flapNetwork.login("sam", "sam-secret", false).blockingFirst()) { _, _, _ -> }
        AppHarness.settle()
        val compact = widgets.createWidget(CompactWidgetProvider::class.java, flipboard.core.R.layout.appwidget_loading_small)
        Widget.prefs().edit().putString("${compact}Section", news.sectionId).commit()
        update(PrimaryWidgetProvider::class.java, primary)
        update(CompactWidgetProvider::class.java, compact)
        AppHarness.settle(3000)
        for (id in listOf(primary, compact)) {
            assertEquals("City council approves new river bridge", widgets.getViewFor(id).requireViewById<TextView>(flipboard.core.R.id.widget_title).text.toString())
        }
        // A tap on each widget opens its own item.
        for (id in listOf(primary, compact)) {
            widgets.getViewFor(id).requireViewById<android.view.View>(flipboard.core.R.id.widget).performClick()
            assertEquals(id, shadowOf(app).nextStartedActivity.getIntArrayExtra("appWidgetIds")!!.single())
        }
    }
}
