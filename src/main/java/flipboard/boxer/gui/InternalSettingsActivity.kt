package flipboard.boxer.gui

import android.os.Bundle
import flipboard.activities.FlipboardActivity

/**
 * The internal settings of the briefing (the hidden row of its overflow menu): the servers it calls, shown full screen.
 */
class InternalSettingsActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            @Suppress("DEPRECATION")
            fragmentManager.beginTransaction()
                .replace(android.R.id.content, InternalSettingsFragment())
                .commit()
        }
    }
}
