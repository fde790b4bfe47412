/*
 * Accepts a broadcast that replaces the picked categories. Only intents with the UPDATE_CATEGORIES
 * action are handled, and the "categories" string-list extra is checked against
 * TopicManager.allTopicsUnfiltered before the result is saved through TopicManager. A missing or
 * empty extra does nothing, not even a log line. A list with no known IDs is logged and leaves the
 * saved topics unchanged.
 */
package flipboard.boxer.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import flipboard.boxer.model.Topics
import app.util2.isNotNullOrEmpty
import flipboard.boxer.settings.TopicManager

class ConfigurationChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if ("flipboard.boxer.intent.action.UPDATE_CATEGORIES" == intent.action) {
            val newTerms = intent.getStringArrayListExtra("categories")
            if (newTerms != null && newTerms.isNotNullOrEmpty()) {
                val approvedTerms = ArrayList<String?>()
                // Order and duplicates are kept as sent: with "x" unknown, ["a","x","a"] saves
                // ["a","a"], and each unknown ID gets its own log line.
                for (id in newTerms) {
                    val exists = TopicManager.allTopicsUnfiltered.contains(id)
                    if (!exists) {
                        Log.d("boxer", "'$id' is not a valid category ID. (skipping)")
                    }

                    if (exists) {
                        approvedTerms.add(id)
                    }
                }

                val approvedList = approvedTerms.toList()
                if (approvedList.isNotEmpty()) {
                    TopicManager.getInstance()
                        .saveTopics(Topics(approvedList), false)
                    Log.d("boxer", "Updated! New categories: $approvedList")
                } else {
                    Log.d("boxer", "Category update list must contain at least one valid category ID. (aborted)")
                }
            }
        }
    }
}
