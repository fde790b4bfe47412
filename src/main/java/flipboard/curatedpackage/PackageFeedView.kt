package flipboard.curatedpackage

import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.rx.bindUntilDestroy
import app.util2.observeOnMain
import flipboard.activities.FlipboardActivity
import flipboard.service.FeedRefresher
import flipboard.service.Section

/** A curated package's feed: the title of its section over its items, filled in as the section's fetch answers. */
class PackageFeedView(activity: FlipboardActivity, private val section: Section) {
    private val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    val view = ScrollView(activity).apply { addView(list) }

    init {
        show()
        section.eventBus.events()
            .observeOnMain()
            .bindUntilDestroy(activity)
            .subscribe { show() }
        FeedRefresher.refreshSection(section, false, false, -1)
    }

    private fun show() {
        list.removeAllViews()
        section.title?.let { list.addView(TextView(list.context).apply { text = it; textSize = 22f }) }
        section.items.forEach { item -> list.addView(TextView(list.context).apply { text = item.title }) }
    }
}
