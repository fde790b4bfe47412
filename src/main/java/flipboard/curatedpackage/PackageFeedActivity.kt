/*
 * Shows a PackageFeedView in a dark theme for the section id passed in the intent, and closes at
 * once when no id is given.
 */
package flipboard.curatedpackage

import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section

class PackageFeedActivity : FlipboardActivity() {
    override val pageName = "package_feed"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sectionId = intent.getStringExtra("extra_section_id")
        if (sectionId == null) {
            finish()
            return
        }

        setDarkTheme()
        // Uses the current user's section with this id when there is one, else builds a new
        // Section from the id alone.
        val section = FlipboardManager.getInstance().currentUser.getSectionById(sectionId) ?: Section(sectionId, null, null, null, null, false)
        setContentView(PackageFeedView(this, section).view)
    }
}
