package widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import app.util2.PendingIntentFlags
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.Logger
import io.reactivex.rxjava3.core.Observable

/**
 * The home screen widgets' state: which section each widget shows (its `<id>Section` key in the widget state
 * file; a widget with none shows the user's first section), one [WidgetSectionUpdater] per shown section that
 * tells the widgets when its items change, and how often the widgets refresh on their own.
 */
class WidgetModule private constructor() {
    val logger: Logger = Logger["widget"]
    private val updaters = HashMap<String, WidgetSectionUpdater>()

    fun logger(): Logger = logger

    /** The id of the section the widget shows, as stored for it; null when it has none. */
    fun getSectionId(widgetId: Int): String? = getPreferences().getString("${widgetId}Section", null)

    /** The updater of the widget's section: its stored section, else the user's first one (stored for it then). */
    fun sectionFor(context: Context, widgetId: Int): Observable<WidgetSectionUpdater> = Observable.fromCallable {
        val user = FlipboardManager.instance.currentUser
        val section: Section = getSectionId(widgetId)?.let { id -> user.sections.firstOrNull { it.sectionId == id } }
            ?: user.sections.first().also { getPreferences().edit().putString("${widgetId}Section", it.sectionId).apply() }
        synchronized(updaters) {
            // An updater made for another user's section of this id (before a sign-in or sign-out) gives way.
            updaters[section.sectionId]?.takeIf { it.section === section }
                ?: WidgetSectionUpdater(context.applicationContext, section).also { updaters.put(section.sectionId, it)?.dispose() }
        }
    }

    /** The older widget base's names: its update session for a widget, and its clean-up of removed widgets. */
    fun prepareUpdateSession(context: Context, widgetId: Int): WidgetSectionUpdater = sectionFor(context, widgetId).blockingFirst()
    fun onDeleted(context: Context, widgetIds: IntArray) = onWidgetsDeleted(widgetIds)

    /** True until the first widget is placed and the widgets' refresh is scheduled ([onWidgetsEnabled]). */
    var sectionsObserverPending = true

    /** The first widget was placed: the widgets refresh on the chosen interval from now on. */
    fun onWidgetsEnabled() = scheduleUpdates(FlipboardManager.instance.context)

    /** Widgets were removed: sections no widget shows any more stop being watched. */
    fun onWidgetsDeleted(widgetIds: IntArray) {
        val context = FlipboardManager.instance.context
        val manager = AppWidgetManager.getInstance(context)
        val shown = listOf(PrimaryWidgetProvider::class.java, CompactWidgetProvider::class.java)
            .flatMap { manager.getAppWidgetIds(ComponentName(context, it)).toList() }
            .filter { it !in widgetIds }
            .mapNotNull { getSectionId(it) }
            .toSet()
        synchronized(updaters) {
            updaters.keys.filter { it !in shown }.forEach { updaters.remove(it)?.dispose() }
        }
    }

    companion object WidgetModuleCompanion {
        private const val KEY_UPDATE_INTERVAL = "pref_key_widget_update_interval_millis"

        @JvmStatic
        val instance: WidgetModule by lazy { WidgetModule() }

        @JvmStatic
        fun getPreferences(): SharedPreferences = WidgetStatePrefsProvider()

        @JvmStatic
        fun prefs(context: Context): SharedPreferences = getPreferences()

        /** How often the widgets refresh on their own; [NEVER] only when the app updates their section. */
        enum class UpdateInterval(val millis: Long, val displayNameResId: Int) {
            NEVER(0, R.string.widget_update_interval_never),
            HALF_HOUR(AlarmManager.INTERVAL_HALF_HOUR, R.string.widget_update_interval_half_hour),
            HOUR(AlarmManager.INTERVAL_HOUR, R.string.widget_update_interval_hour),
            HALF_DAY(AlarmManager.INTERVAL_HALF_DAY, R.string.widget_update_interval_half_day),
        }

        @JvmStatic
        fun getUpdateInterval(): UpdateInterval {
            val millis = getPreferences().getLong(KEY_UPDATE_INTERVAL, 0)
            return UpdateInterval.values().firstOrNull { it.millis == millis } ?: UpdateInterval.NEVER
        }

        @JvmStatic
        fun setUpdateInterval(interval: UpdateInterval) {
            getPreferences().edit().putLong(KEY_UPDATE_INTERVAL, interval.millis).apply()
            scheduleUpdates(FlipboardManager.instance.context)
        }

        /** Sets (or, for [UpdateInterval.NEVER], cancels) the alarm that asks the primary widgets to refresh. */
        private fun scheduleUpdates(context: Context) {
            val intent = Intent(context, PrimaryWidgetProvider::class.java)
                .setAction(FeedWidgetProvider.WidgetAction.ACTION_WIDGET_REFRESH.keyValue)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, PrimaryWidgetProvider::class.java)))
            val pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false))
            val alarms = context.getSystemService(AlarmManager::class.java) ?: return
            val interval = getUpdateInterval()
            if (interval == UpdateInterval.NEVER) {
                alarms.cancel(pending)
            } else {
                alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, android.os.SystemClock.elapsedRealtime() + interval.millis,
                    interval.millis, pending)
            }
        }
    }
}

/** The widgets' short names for [WidgetModule]: its instance and its state file. */
object Widget {
    @JvmStatic
    fun service(): WidgetModule = WidgetModule.instance

    @JvmStatic
    fun prefs(): SharedPreferences = WidgetModule.getPreferences()
}
