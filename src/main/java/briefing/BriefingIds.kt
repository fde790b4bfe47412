package briefing

import android.content.Context

/**
 * A small number for each key (a topic id), the same for the key every time: the first key gets 1,
 * the next new key 2, and so on. Kept in the "briefing_ids" preferences.
 */
object BriefingIds {
    @JvmStatic
    @Synchronized
    fun idFor(context: Context, key: String): Int {
        val prefs = context.getSharedPreferences("briefing_ids", Context.MODE_PRIVATE)
        val stored = prefs.getInt(key, 0)
        if (stored > 0) {
            return stored
        }
        val id = prefs.all.size + 1
        prefs.edit().putInt(key, id).apply()
        return id
    }
}
