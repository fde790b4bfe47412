/*
 * Renders a magazine cover header: an optional cover image, title, subtitle, contributor byline
 * and up to four profile metrics. bind stores the cover item and fills the views. Metrics come
 * from the item's cached commentary unless they are missing or due for refetch, in which case they
 * are fetched and then shown on the main thread. While attached, the row listens for section
 * update events for the cover's section and rebuilds the byline, reading coverItem, so bind must
 * run before such an event arrives.
 */
package app.feed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ads.SectionActionHandler
import ads.buildAuthorsByline
import app.rx.LoggingDisposableObserver
import app.rx.bindView
import app.util2.observeOnComputation
import app.util2.resolveAttrData
import app.util2.setTextOrHide
import flipboard.core.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.section.AvatarDrawableFactory
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import items.CoverFeedItem
import kotlin.math.min

/**
 * Shows section header information, which includes info about the section as well as profile metrics.
 */
internal class MagazineHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) :
        FeedItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_header_magazine, parent, false)),
        ActivePageRecyclerViewWrapper.ActivePageHolder {

    private val imageContainer: View
    private val image: FLMediaView
    private val title: TextView
    private val author: TextView
    private val subtitle: TextView
    private val metricBar: MetricBar
    /**
     * Set in bind; reading it earlier, as the update-event filter and map do, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var coverItem: CoverFeedItem<FeedItem>

    init {
        imageContainer = itemView.findViewById<View>(R.id.feed_header_magazine_image_container)!!
        image = itemView.findViewById<FLMediaView>(R.id.feed_header_magazine_image)!!
        title = itemView.findViewById<TextView>(R.id.feed_header_magazine_title)!!
        author = itemView.findViewById<TextView>(R.id.feed_header_magazine_author)!!
        subtitle = itemView.findViewById<TextView>(R.id.feed_header_magazine_subtitle)!!
        metricBar = itemView.findViewById<MetricBar>(R.id.feed_header_magazine_metric_bar)!!
        metricBar.unselectedTextColor = resolveAttrData(itemView.context, R.attr.textQuaternaryOld)
        author.setOnClickListener { actionHandler.openMagazineCover() }

        // A new subscription is made on each attach and tied to itemView through bindView; nothing
        // is done here on detach.
        itemView.addOnAttachStateChangeListener(object: View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Only SectionUpdate events whose section feedId equals the cover's linked section
                // id pass; when sectionLink is null the compared id is null.
                Section.updateEventBus.events().filter {
                    it is Section.SectionUpdateEvent.SectionUpdate && it.section.feedId == coverItem.sectionLink?.sectionId
                }.distinctUntilChanged().map {
                    AvatarDrawableFactory.getContributorsList(it.section, coverItem.item)
                }.observeOnComputation().doOnNext {
                    author.setTextOrHide(it.buildAuthorsByline(itemView.context))
                }.bindView(itemView).subscribe(LoggingDisposableObserver())
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val headerItem = packageItem as MagazineCoverItem
        coverItem = headerItem.coverItem
        val context = itemView.context

        // The image area is hidden when the cover image is suppressed or there is no URL;
        // otherwise the image loads, with a gray box shown on error.
        if (headerItem.shouldSuppressMagazineSectionCoverImage || headerItem.imageUrl == null) {
            imageContainer.visibility = View.GONE
        } else {
            imageContainer.visibility = View.VISIBLE
            ImageManager.with(context).loadUrl(headerItem.imageUrl).intoMediaViewObservable(image).bindView(itemView)
                .observeOnComputation().doOnError {
                    image.setImageResource(R.drawable.light_gray_box)
                }.subscribe(LoggingDisposableObserver())
        }
        title.text = headerItem.title
        subtitle.setTextOrHide(headerItem.subtitle)
        val avatars = AvatarDrawableFactory.getContributorsList(section, coverItem.item)
        author.setTextOrHide(avatars.buildAuthorsByline(itemView.context))
        val commentary = coverItem.item.commentary
        val currentMetrics = commentary.profileMetrics
        // Cached metrics are reused only when present and shouldFetchActivity reports no refetch
        // needed at the current time; otherwise a fetch is attempted.
        if (currentMetrics != null && !coverItem.item.shouldFetchActivity(System.currentTimeMillis())) {
            showMetrics(currentMetrics)
        } else {
            val socialActivityId = coverItem.item.socialActivityId
            // With no social activity id nothing is fetched, and the metric bar keeps whatever it
            // showed before.
            if (socialActivityId != null) {
                FlipboardManager.instance.fetchCommentary(listOf(socialActivityId)) { commentaryResult: CommentaryResult<FeedItem> ->
                    val metrics = commentaryResult.profileMetrics
                    if (metrics != null) {
                        // Writing the metrics back and stamping commentaryFetchedAt lets later
                        // binds take the cached path.
                        coverItem.item.commentary.profileMetrics = metrics
                        coverItem.item.commentaryFetchedAt = System.currentTimeMillis()
                        // The view update from the fetch callback is posted to the main thread.
                        FlipboardManager.instance.runOnMainFunction {
                            showMetrics(metrics)
                        }
                    }
                }
            }
        }
    }

    private fun showMetrics(metrics: List<Metric>) {
        // Shows at most the first four metrics. For example, six metrics show indices 0 through 3,
        // and two metrics show both.
        metricBar.setMetrics(metrics.subList(0, min(4, metrics.size))) {
            false
        }
    }
}
