package flipboard.curatedpackage

import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager

class PackageFeedActivity : FlipboardActivity() {
    override val pageName = "package_feed"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a section id there is nothing to show, so the activity closes before a theme or
        // content is set.
        val sectionId = intent.getStringExtra("extra_section_id")
        if (sectionId == null) {
            finish()
            return
        }

        setDarkTheme()
        val section = FlipboardManager.getInstance().getSectionManager().getSection(sectionId)
        setContentView(PackageFeedView(this, section).view)
    }
}
