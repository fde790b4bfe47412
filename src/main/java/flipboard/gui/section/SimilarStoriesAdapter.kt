/*
 * Shows a header row followed by one row per related story in a RecyclerView. Adapter position 0
 * is the header, and each later position n maps to items[n-1]. getItemViewType picks the row kind
 * and onCreateViewHolder inflates the matching layout. onBindViewHolder fills a story's title and
 * publisher and sets a click that opens the story and records the click.
 */
package flipboard.gui.section

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ads.activity
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section
import usage.UsageTracker

class SimilarStoriesAdapter(
        private val context: Context,
        private val section: Section,
        private val items: List<FeedItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_STORY = 1
    }

    class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.similar_story_header, parent, false)
    )

    class StoryViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.similar_story, parent, false)
    ) {

        val similarStoryView: View by bindView(R.id.similar_story_view)

        val storyPublisher: TextView by bindView(R.id.similar_story_publisher)

        val storyTitle: TextView by bindView(R.id.similar_story_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> HeaderViewHolder(parent)
            else -> StoryViewHolder(parent)
        }
    }

    /**
     * Only story rows are bound; the header has nothing to fill, so the else branch yields Unit to
     * match the expression body.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) = if (holder is StoryViewHolder) {
        with(holder) {
            // position 0 is the header
            val position = i - 1
            // Example: adapter position 3 reads items[2]; without the minus one the last row would
            // read past the end of the list.
            val item = items[position]
            storyTitle.text = item.strippedTitle

            // Uses the author section link title unless it is missing or contains the given host
            // text; otherwise AttributionTextFormatter builds the text from the item.
            val attribution = item.authorSectionLink?.title?.takeIf { !it.contains("cdn.appcontent.example") }
                    ?: AttributionTextFormatter.format(item)

            storyPublisher.text = attribution

            similarStoryView.setOnClickListener {
                // Nothing opens when toValidItem returns null, but the click is still tracked;
                // position + 1 equals the adapter position i.
                item.toValidItem()?.let {
                    val activity = similarStoryView.activity()
                    SectionItemOpener.open(it, section, position + 1, activity, false, similarStoryView, "story_roundup")
                }

                UsageTracker.instance.trackStoryClick(section, item, i)
            }
        }
    } else Unit

    override fun getItemCount(): Int {
        // The extra row is the header, so an empty list still shows the header alone.
        return items.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> TYPE_HEADER
            else -> TYPE_STORY
        }
    }
}
