/*
 * Shows a group section's header: title, author description, background image and a metric bar.
 * Construction inflates the layout into this frame, sets the title's top margin by device type and
 * colours the metric bar's text. bindSection fills in the text and image, and passes the metrics
 * of the first matching sidebar group to the bar. It also sets a click handler that opens the
 * all-members screen. Each call to bindSection adds a new sidebar subscription and replaces the
 * click handler.
 */
package app.community

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.boards.showViewAllMembers
import app.util2.getColorCompat
import app.util2.observeOnComputation
import app.util2.observeOnDefault
import app.util2.setTextOrHide
import ads.findActivity
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.bindView
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager

class GroupHeaderView(context: Context) : FrameLayout(context) {

  private val titleTextView: TextView by bindView(R.id.community_group_header_title)

  private val subtitleTextView: TextView by bindView(R.id.community_group_header_subtitle)

  private val backgroundImageView: FLMediaView by bindView(R.id.community_group_header_image)

  private val metricBar: MetricBar by bindView(R.id.community_group_header_metric_bar)

  init {
    LayoutInflater.from(context).inflate(R.layout.community_group_header, this)
    (titleTextView.layoutParams as ViewGroup.MarginLayoutParams)
      .apply {
        // On tablets the title gets the item_space_overflow offset as top margin; on phones the
        // margin is 0.
        topMargin = if (FlipboardManager.instance.isTablet) {
          resources.getDimensionPixelOffset(R.dimen.item_space_overflow)
        } else {
          0
        }
      }
    // Selected and unselected text share one colour, so selecting a metric does not change its
    // text colour.
    metricBar.selectedTextColor = context.getColorCompat(R.color.white)
    metricBar.unselectedTextColor = context.getColorCompat(R.color.white)
  }

  fun bindSection(section: Section) {
    titleTextView.setTextOrHide(section.title)
    subtitleTextView.setTextOrHide(section.meta.authorDescription)
    // If the section has no imageUrl, no request is made and the background keeps its current
    // content.
    section.imageUrl
        ?.let { image ->
          ImageManager.createRequestBuilder(context).withUrl(image)
        }
        ?.intoMediaView(backgroundImageView)
    section.observeSidebarGroups()
      .observeOnDefault()
      .map { HeaderSidebarFilter.filterSidebarGroups(it) }
      .observeOnComputation()
      .doOnNext {
        // Groups with null or empty metrics are skipped; if none remain, the metric bar is left
        // unchanged.
        it.firstOrNull { group -> group.metrics.isNullOrEmpty().not() }
          ?.apply {
            metricBar.setMetrics(metrics, { false })
          }
      }
      .subscribe()
    // Only the "contributors" metric reacts, and only while the network is not restricted; other
    // clicks do nothing.
    metricBar.onMetricClickListener = { metric ->
      if (!FlipboardManager.instance.networkManager.isRestricted() && metric == "contributors") {
        showViewAllMembers(findActivity(), section, "layout")
      }
    }
  }

  /**
   * Applies the same magazines, sidebar-hint and non-null-items rules as the contributors view's
   * filter.
   */
  private object HeaderSidebarFilter {

    fun filterSidebarGroups(sidebarGroups: List<SidebarGroup>): List<SidebarGroup> {
      return sidebarGroups.filter { sidebarGroup ->
        sidebarGroup.usageType == "magazines" &&
            sidebarGroup.renderHints.any { renderHint ->
              renderHint.type == "sidebar"
            } &&
            sidebarGroup.items != null
      }
    }
  }
}
