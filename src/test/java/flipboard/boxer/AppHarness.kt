package flipboard.boxer

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import replacementserver.ReplacementServer
import java.io.File
import java.time.Duration

/**
 * What the start command and the job tests share: the replacement server (one per test JVM, its state read again
 * from the data folder for each caller), the app's URL settings pointed at it, the program started from its
 * launcher intent and followed through the activities it starts, and what the screen reached shows.
 *
 * The settings are the program's own (file `flipboard_settings`: the base-URL overrides of the main API, the
 * briefing API, the Welnetix card API and the ad server, `server_baseurl`). They must be in place before the Application starts, since its
 * `onCreate` already fetches: run the test with `@LazyApplication(LazyApplication.LazyLoad.ON)` and call
 * [pointAppAt] before anything asks for the Application; the settings file is then written where the app will read it.
 */
object AppHarness {
    /** The package of the manifest, whose data directory holds the settings file. */
    private const val PACKAGE = "flipboard.boxer.app"

    private var server: ReplacementServer? = null

    /** The screens [start] brought up in this test, for [signOut] to close. */
    private val started = ArrayList<ActivityController<out Activity>>()

    /**
     * The data folder: the `server.data` system property (relative to the project root or the module), else
     * stubs/server-data of the project.
     */
    fun dataDir(): File {
        val given = System.getProperty("server.data") ?: "stubs/server-data"
        val base = File(System.getProperty("basedir") ?: ".")
        return listOf(File(given), File(base, given), File(base.parentFile ?: base, given)).firstOrNull { it.isDirectory }
                ?: error("no server data folder: $given")
    }

    /** The running replacement server, holding the state of [dataDir] afresh. */
    fun startServer(dataDir: File = dataDir()): ReplacementServer = synchronized(this) {
        server?.also { it.load(dataDir) } ?: ReplacementServer.start(dataDir).also {
            server = it
            Runtime.getRuntime().addShutdownHook(Thread { it.stop() })
        }
    }

    /** The settings that carry the servers' base URLs, all pointed at [server]. */
    private fun urlSettings(server: ReplacementServer) = mapOf(
            "pref_key_flap_base_url_override" to server.baseUrl,
            "pref_key_flea_base_url_override" to server.baseUrl,
            "pref_key_flint_base_url_override" to server.baseUrl,
            "pref_key_welnetix_base_url_override" to server.baseUrl + "/",
            "server_baseurl" to server.baseUrl,
            "pref_key_activitypub_base_url_override" to server.baseUrl + "/activitypub",
            "pref_key_jira_base_url_override" to server.baseUrl + "/jira/rest/api/2/",
    )

    /**
     * Points the app's URL settings at [server]. Before the Application exists (lazy application) the settings file
     * is written into the app's data directory; once it exists they are written through the app's preferences.
     */
    @Suppress("DEPRECATION")
    fun pointAppAt(server: ReplacementServer) {
        started.clear() // screens of earlier tests are theirs to close
        val settings = urlSettings(server)
        val app: Application? = RuntimeEnvironment.application
        if (app == null) {
            val dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists("$PACKAGE-dataDir").toFile()
            val prefsDir = File(dataDir, "shared_prefs").apply { mkdirs() }
            File(prefsDir, "flipboard_settings.xml").writeText(buildString {
                append("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n")
                settings.forEach { (k, v) -> append("    <string name=\"$k\">$v</string>\n") }
                append("</map>\n")
            })
            // The settings file the program opened first stays open for the whole JVM (`settingsPreferences` is a
            // process-wide lazy): when an earlier test opened it, the starting app reads there, so it is emptied as
            // a fresh install's and given the URLs; the briefing client made then is dropped, as the program does
            // after a base URL change.
            openSettings()?.edit()?.clear()?.apply { settings.forEach { (k, v) -> putString(k, v) } }?.commit()
            resetFleaClient()
            val started = RuntimeEnvironment.getApplication()
            check(started.dataDir.canonicalFile == dataDir.canonicalFile) { "the app's data directory moved: ${started.dataDir}" }
        }
        // Also through the live preferences: a preference object opened by an earlier test of this JVM keeps its own copy.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0)
        prefs.edit().apply { settings.forEach { (k, v) -> putString(k, v) } }.commit()
        openSettings()?.takeIf { it !== prefs }
                ?.edit()?.apply { settings.forEach { (k, v) -> putString(k, v) } }?.commit()
    }

    /** The program's settings file, if open (none yet when no FlipboardManager was made). */
    private fun openSettings() = runCatching { flipboard.service.PreferencesStore.getSettingsPreferences() }.getOrNull()

    /** Drops the briefing client (built with the base URL of its time); its class needs a FlipboardManager to load. */
    private fun resetFleaClient() {
        if (runCatching { flipboard.service.FlipboardManager.instance }.isSuccess) flipboard.boxer.network.FleaClient.clearInstance()
    }

    /**
     * Takes the URL settings out again: the settings file the program opened first stays open for the whole JVM
     * (`settingsPreferences` is a process-wide lazy), so what [pointAppAt] wrote there would reach later tests.
     */
    fun unpointApp() {
        val keys = urlSettings(server ?: return).keys
        listOfNotNull(RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0), openSettings())
                .forEach { prefs -> prefs.edit().apply { keys.forEach { remove(it) } }.commit() }
        resetFleaClient()
    }

    /**
     * Starts the server, points the app at it and signs [user] of the server data in through the app's own login
     * call (the data's passwords are the user's name with "-secret"); returns the server.
     */
    fun signIn(user: String): ReplacementServer = startServer().also { server ->
        pointAppAt(server)
        val manager = flipboard.service.FlipboardManager.instance
        manager.loginUser(manager.apiClient.flapNetwork.login(user, "$user-secret", false).blockingFirst()) { _, _, _ -> }
        settle()
    }

    /** Undoes [signIn]: closes the screens [start] brought up, signs the user out and takes the URL settings out again. */
    fun signOut() {
        started.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
        started.clear()
        shadowOf(Looper.getMainLooper()).idle()
        flipboard.service.FlipboardManager.instance.logout()
        unpointApp()
    }

    /** Lets the main looper and the background work run for a while (network calls answer on other threads). */
    fun settle(millis: Long = 1500) {
        val end = System.currentTimeMillis() + millis
        val looper = shadowOf(Looper.getMainLooper())
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        looper.idle()
    }

    /** Starts the activity an intent names (resolved in the manifest when it names none) and brings it on screen. */
    fun start(intent: Intent): Activity {
        val app = RuntimeEnvironment.getApplication()
        val component = intent.component ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo
                ?.let { ComponentName(it.packageName, it.name) }
                ?: error("no activity in the manifest for $intent")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<out Activity>
        return Robolectric.buildActivity(type, Intent(intent).setComponent(component)).setup().also { started += it }.get()
    }

    /**
     * Starts the program from its launcher intent and follows the activities it starts, in the app, until one stays;
     * returns the activities in the order they were shown (the last is the screen reached).
     */
    fun launch(maxSteps: Int = 10, stopOnError: Boolean = false): List<Activity> {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: error("the manifest declares no launcher activity")
        return follow(start(launcher), maxSteps, stopOnError)
    }

    /**
     * Follows the activities started from [first] on (see [launch]). With [stopOnError] an activity that fails to
     * start ends the walk (the failure is printed) instead of failing the caller.
     */
    fun follow(first: Activity, maxSteps: Int = 10, stopOnError: Boolean = false): List<Activity> {
        val app = RuntimeEnvironment.getApplication()
        val shown = arrayListOf(first)
        for (step in 0 until maxSteps) {
            settle()
            val next = shadowOf(app).nextStartedActivity ?: break
            val target = next.component ?: app.packageManager.resolveActivity(next, 0)?.activityInfo
                    ?.let { ComponentName(it.packageName, it.name) }
            if (target == null || target.packageName != app.packageName && !isAppClass(target.className)) {
                println("[start] leaves the app: $next")
                break
            }
            try {
                shown += start(next)
            } catch (e: Throwable) {
                if (!stopOnError) throw e
                println("[start] ${target.className} failed to start:")
                e.printStackTrace(System.out)
                break
            }
        }
        return shown
    }

    private fun isAppClass(name: String) = try { Class.forName(name); true } catch (e: ClassNotFoundException) { false }

    /** The first view of [type] in [view]'s tree (depth first). */
    fun <T : View> find(view: View, type: Class<T>): T? = if (type.isInstance(view)) type.cast(view)
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), type) } }

    /** The texts a user sees on the activity's window: shown text views with text, top to bottom. */
    fun visibleTexts(activity: Activity): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && !v.text.isNullOrBlank()) out += v.text.toString().trim()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /** Draws the activity's window into a PNG; false when this host cannot draw (legacy graphics). */
    fun screenshot(activity: Activity, file: File): Boolean = try {
        val root = activity.window.decorView
        val metrics = activity.resources.displayMetrics
        if (root.width == 0 || root.height == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        file.length() > 0
    } catch (e: Throwable) {
        println("[start] no screenshot: $e")
        false
    }
}
