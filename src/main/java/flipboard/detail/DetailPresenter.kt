package flipboard.detail

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import flipboard.activities.FlipboardActivity
import flipboard.item.ValidItem

/**
 * The detail screen's pages: one [DetailPageView] for each of [items] in a pager that starts at [startIndex]. Keeps
 * the visible time that [DetailViewActivity] measures.
 */
class DetailPresenter(activity: FlipboardActivity, val sectionId: String, private val items: List<ValidItem>, startIndex: Int) {
    var resumedAt = 0L
    var totalElapsed = 0L

    val pager = ViewPager(activity).apply {
        id = View.generateViewId()
        adapter = object : PagerAdapter() {
            override fun getCount() = items.size
            override fun isViewFromObject(view: View, page: Any) = view === page
            override fun instantiateItem(container: ViewGroup, position: Int): Any =
                DetailPageView(container.context, items[position]).also { it.tag = position; container.addView(it) }
            override fun destroyItem(container: ViewGroup, position: Int, page: Any) = container.removeView(page as View)
        }
        currentItem = startIndex
    }

    /** The id of the item on screen. */
    val itemId: String
        get() = items[pager.currentItem].id
}

/** The page of the pager's current item, once laid out. */
val ViewPager.currentView: View?
    get() = findViewWithTag(currentItem)

/** One item's page: its title over its web page. */
@SuppressLint("ViewConstructor")
class DetailPageView(context: Context, item: ValidItem) : LinearLayout(context) {
    /** When back was last pressed on this page (uptime millis). */
    var lastBackTime = 0L
    val webView = WebView(context)

    init {
        orientation = VERTICAL
        addView(TextView(context).apply { text = item.title })
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        item.sourceURL?.let { webView.loadUrl(it) }
    }
}
