package flipboard.curatedpackage

import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import app.feed.SectionFeedView
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionFeedViewModel
import flipboard.service.Section

/** A curated package's feed: its section's items in the section feed ([SectionFeedView]) with their rows, a tap opening an item as in a section. */
class PackageFeedView(activity: FlipboardActivity, section: Section) {
    private val feedView = SectionFeedView(activity, ViewModelProvider(activity).get(SectionFeedViewModel::class.java), section, "package_feed",
        showReadMoreOnFlipboardButton = false, isInHomeCarousel = false)
    val view: View = feedView.rootView

    init {
        // The feed fetches the section's items itself.
        feedView.onCreate(null)
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = feedView.onDestroy()
        })
    }
}
