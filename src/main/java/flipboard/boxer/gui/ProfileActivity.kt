/*
 * Shows the user's topics as a three-column grid that does not scroll, pre-checked from the topics
 * already saved. The adapter's choices are saved each time the screen pauses. A login-result
 * stream refreshes the adapter until the activity is destroyed.
 */
package flipboard.boxer.gui

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.onboarding.FirstLaunchManager
import app.rx.bindUntilDestroy
import app.zalbenor.SwipeToHomeActivity
import app.util2.observeOnComputation
import flipboard.boxer.settings.TopicManager
import flipboard.briefings.app.R
import flipboard.gui.GridSpacingItemDecoration
import flipboard.toolbox.usage.UsageEvent

open class ProfileActivity : SwipeToHomeActivity() {
    private var adapter: TopicAdapter? = null

    override fun getScreenName(): String {
        return "briefing_profile"
    }

    /**
     * Pairs each finish with a slide-down exit while the screen beneath stays still.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(flipboard.core.R.anim.nothing, flipboard.core.R.anim.slide_down)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        val gridView = findViewById(R.id.recycler_grid) as RecyclerView

        val adapter = TopicAdapter(this, gridView)
        gridView.adapter = adapter
        gridView.setHasFixedSize(true)
        gridView.addItemDecoration(GridSpacingItemDecoration(this, 3))

        val layoutManager = object : GridLayoutManager(this, 3) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        layoutManager.spanSizeLookup = HeaderSpanSizeLookup()
        gridView.layoutManager = layoutManager

        // Set initial state
        val topicIds = TopicManager.getInstance().getTopics().topicIds
        // Marks the adapter index of each saved topic as checked before the first refresh, so the
        // grid opens showing the current selection.
        for (topicId in topicIds) {
            val topicIndex = adapter.indexOfTopic(topicId)
            adapter.checkedStates.put(topicIndex, true)
        }
        adapter.refresh()
        // Kept in a field so onPause can save topics; it stays null until onCreate reaches this
        // line.
        this.adapter = adapter
        findViewById(R.id.up_button)!!.setOnClickListener { onBackPressed() }

        // Refreshes on the computation scheduler after each login result, and the subscription
        // ends when the activity is destroyed.
        FirstLaunchManager.loginResultSubject.events().hide()
                .observeOnComputation()
                .doOnNext { adapter.refresh() }
                .bindUntilDestroy(this)
                .subscribe()
    }

    override fun onPause() {
        super.onPause()

        adapter?.saveTopics()
    }

    override fun onResume() {
        super.onResume()
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "briefing_profile")
                .submit()
    }

    internal class HeaderSpanSizeLookup : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // Position 10 spans two of the three columns, and every other position takes one.
            return if (position == 10) {
                2
            } else {
                1
            }
        }
    }
}
