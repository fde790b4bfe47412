/*
 * Card view that lists topic follow rows built from section links, with a close button that runs a
 * callback set by the caller. setTopicLinks offers each current row to an ObjectPool and clears
 * the container. It then turns valid links into topics and caps them at the configured row limit.
 * It binds one TopicFollowView per topic, reusing a TopicFollowView found in the pool's items when
 * there is one.
 */
package app.briefing.items

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.util2.ObjectPool
import flipboard.briefings.app.R
import flipboard.model.FeedSectionLink
import flipboard.service.ConfigSettingsLoader

class BriefingTopicCardView(context: Context) : LinearLayout(context) {

    /**
     * Null until setOnCloseClicked is called, so taps on the close button before then do nothing.
     */
    private var onCloseClicked: (() -> Unit)? = null

    private val topicContainer: ViewGroup
    private val topicAdapter: ObjectPool

    init {
        orientation = VERTICAL
        View.inflate(this.context, R.layout.briefing_topic_card, this)
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        requireViewById<View>(R.id.topic_card_close_button)
            .setOnClickListener { onCloseClicked?.invoke() }
        topicContainer = requireViewById(R.id.topic_card_topic_container)
        // The configured row limit is raised to at least 1 before it goes to the pool, so 0 or -3
        // becomes 1.
        topicAdapter = ObjectPool(ConfigSettingsLoader.getConfig().briefingTopicCardRowLimit.coerceAtLeast(1))
    }

    fun setOnCloseClicked(onCloseClicked: () -> Unit) {
        this.onCloseClicked = onCloseClicked
    }

    fun setTopicLinks(links: List<FeedSectionLink>) {
        // Rows must be released before removeAllViews, because after it the container has no
        // children left to walk.
        for (i in 0 until topicContainer.childCount) {
            topicAdapter.release(topicContainer.getChildAt(i))
        }
        topicContainer.removeAllViews()
        links.asSequence()
            .mapNotNull { toTopicInfo(it) }
            .take(ConfigSettingsLoader.getConfig().briefingTopicCardRowLimit.coerceAtLeast(1))
            .map { TopicItem(it, null) }
            .forEach { item ->
                // Reuse a pooled topic view if one is available, otherwise create a new one
                val index = topicAdapter.items().indexOfFirst { it is TopicFollowView }
                // removeAt takes the view out of the pool list, so the same view cannot be bound
                // to two rows in this loop.
                val topicFollowView = (if (index >= 0) topicAdapter.items().removeAt(index) as TopicFollowView? else null)
                    ?: TopicFollowView(context)
                topicFollowView.bindTopic(item, "briefing_topic_card")
                topicContainer.addView(topicFollowView)
            }
    }
}
