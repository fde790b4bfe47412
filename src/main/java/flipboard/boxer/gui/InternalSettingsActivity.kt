package flipboard.boxer.gui

import android.os.Bundle
import flipboard.activities.FlipboardActivity
import settings.InternalToolsFragment

/**
 * The internal tools of the briefing (the hidden row of its overflow menu), shown full screen.
 */
class InternalSettingsActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, InternalToolsFragment())
                .commit()
        }
    }
}
