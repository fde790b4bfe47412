/*
 * Decides from stored preference values whether the user currently meets the config thresholds for
 * a happy user. recordCrash resets the crash clock and the detail-view count. incrementDetailViews
 * and pruneAndRecordLaunch feed the counters. isHappyUser reads the counters back and combines
 * them with a locale test. The crash flag is separate in-memory state, set and consumed under the
 * object's lock.
 */
package ads

import android.annotation.SuppressLint
import flipboard.service.ConfigSettingsLoader
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore
import prefs.PreferenceKey

/**
 *
 * Tracks whether a user qualifies as a *happy user*.
 *
 * Uses the thresholds from the config settings to determine whether the user qualifies,
 * and provides hooks for recording the launches, detail views and crashes those checks use.
 *
 */
object HappyUserTracker {

    /**
     * Holds epoch milliseconds; a stored 0 (or no value) is treated as "no crash recorded yet".
     */
    private const val PREF_KEY_HAPPY_USER_LAST_CRASH = "happy_user_key_last_crash"
    private const val PREF_KEY_HAPPY_USER_DETAIL_VIEWS = "happy_user_key_detail_views_since_last_crash"
    private const val PREF_KEY_ACTIVE_USER_APP_LAUNCHES = "active_user_key_app_launches"

    /**
     * Not persisted, so it resets to false with each process.
     */
    private var crashFlag = false

    @JvmStatic
    fun isHappyUser(): Boolean {
        var lastCrashTimestamp = FlipboardManager.instance.prefs
            .getLong(PREF_KEY_HAPPY_USER_LAST_CRASH, 0)
        val config = ConfigSettingsLoader.getConfig()

        // The first call starts the clock, so a user who has never crashed still has to wait the
        // full minimum days. For example, 7 days means 604,800,000 ms after this first call.
        if (lastCrashTimestamp == 0L) {
            // If there is no last crash date, the user has not crashed yet,
            // so start counting from now.
            lastCrashTimestamp = System.currentTimeMillis()
            FlipboardManager.instance.prefs.edit()
                .putLong(PREF_KEY_HAPPY_USER_LAST_CRASH, lastCrashTimestamp)
                .apply()
        }

        // Check the 3 basic conditions.
        if (System.currentTimeMillis() - lastCrashTimestamp >=
            config.happyUserMinimumDaysSinceLastCrash * (24 * 60 * 60 * 1000L) &&
            FlipboardManager.instance.prefs.getInt(PREF_KEY_HAPPY_USER_DETAIL_VIEWS, 0) >=
            config.happyUserMinimumDetailViewsSinceLastCrash &&
            (!config.happyUserHasOwnLocale || Trace.isDefaultLocale())
        ) {
            // The launch count is only read once the crash-age, detail-view and locale tests all
            // pass.
            return countRecentLaunches() >=
                config.activeUserMinimumAppUsesLastPeriod
        } else return false
    }

    @JvmStatic
    @Synchronized
    fun consumeCrashFlag(): Boolean {
        // Reading and clearing happen under one lock, so a flag that was set is reported to just
        // one caller.
        val flag = crashFlag
        crashFlag = false
        return flag
    }

    @JvmStatic
    @Synchronized
    fun setCrashFlag(flag: Boolean) {
        crashFlag = flag
    }

    private fun countRecentLaunches(): Int {
        val rawSet = PreferenceKey.factory.getStringSet(
            PreferencesStore.getSettingsPreferences(),
            PREF_KEY_ACTIVE_USER_APP_LAUNCHES
        )
        // Counts the stored timestamps without filtering them, so launches older than the window
        // keep counting until the next pruneAndRecordLaunch.
        return rawSet?.size ?: 0
    }

    @JvmStatic
    fun pruneAndRecordLaunch() {
        val rawSet = PreferenceKey.factory.getStringSet(
            PreferencesStore.getSettingsPreferences(),
            PREF_KEY_ACTIVE_USER_APP_LAUNCHES
        ) ?: emptySet()

        val config = ConfigSettingsLoader.getConfig()

        // Every stored entry must parse as a Long; a non-numeric string would make toLong throw.
        val pruned = rawSet
            .map(String::toLong)
            .filter {
                // For example, with a 30-day period, only entries less than 2,592,000,000 ms old
                // survive.
                System.currentTimeMillis() - it <
                    config.activeUserMinimumAppUsesPeriod * (24 * 60 * 60 * 1000L)
            }
            .map(Long::toString)
            .toMutableSet()

        // The current launch is added after pruning, so it always counts. Two launches in the same
        // millisecond collapse into one set entry.
        pruned.add(System.currentTimeMillis().toString())

        FlipboardManager.instance.prefs.edit().putStringSet(
            PREF_KEY_ACTIVE_USER_APP_LAUNCHES,
            pruned
        ).apply()

    }

    @JvmStatic
    @SuppressLint("CommitPrefEdits")
    fun recordCrash() {
        // commit writes synchronously, so the new crash time is stored before this returns; the
        // other writers use apply.
        FlipboardManager.instance.prefs.edit()
            .putLong(PREF_KEY_HAPPY_USER_LAST_CRASH, System.currentTimeMillis())
            .remove(PREF_KEY_HAPPY_USER_DETAIL_VIEWS).commit()
    }

    @JvmStatic
    fun incrementDetailViews() {
        val pref = PREF_KEY_HAPPY_USER_DETAIL_VIEWS
        // A missing key reads as 0, so the first view after recordCrash stores 1.
        FlipboardManager.instance.prefs.edit()
            .putInt(pref, FlipboardManager.instance.prefs.getInt(pref, 0).inc())
            .apply()
    }

}
