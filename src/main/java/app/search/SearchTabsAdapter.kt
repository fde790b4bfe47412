/*
 * Pages search results as one vertical RecyclerView per tab, each backed by a SearchResultAdapter
 * that gets the click and paging callbacks. Lists are kept per tab; instantiateItem hands a tab's
 * list to that page's adapter and records the adapter by position, and destroyItem forgets it and
 * pools the view. Tab positions come from the story-search flag.
 */
package app.search

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import app.util2.ViewPool
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.SearchResultItem
import flipboard.service.FeatureFlags
import java.util.Locale

class SearchTabsAdapter(
        private val activity: FlipboardActivity,
        private val seeMoreSearch: (String, String, Int) -> Unit,
        private val seeMoreNavigate: (String) -> Unit,
        private val seeMoreSocial: (String, Int) -> Unit,
        private val onItemClickedInTab: (Int, SearchResultItem) -> Unit,
        private val onSocialMoreItemClicked: (String) -> Unit,
        private val reachEndOfList: () -> Unit
) : PagerAdapter() {
    /**
     * One list per tab, empty at first; a page reads its list only when instantiated.
     */
    private val itemsByTab: MutableList<List<SearchListItem>> = MutableList(TAB_COUNT) {
        emptyList()
    }
    private val viewPool = ViewPool<Class<*>>(1, 3)
    /**
     * Holds adapters only for instantiated pages, so adapterAt gives null for any other position.
     */
    private val adaptersByPosition: MutableMap<Int, SearchResultAdapter> = HashMap()

    val items: MutableList<List<SearchListItem>>
        get() = itemsByTab

    /**
     * Position 0, the top tab, has no category and gives null.
     */
    fun categoryAt(position: Int): String? {
        return when (position) {
            STORY_POSITION -> "story"
            TOPIC_POSITION -> "topic"
            MAGAZINE_POSITION -> "magazine"
            PROFILE_POSITION -> "profile"
            SOCIAL_POSITION -> "social"
            else -> null
        }
    }

    /**
     * Unknown names give -1, as does "story" when story search is off.
     */
    fun positionForCategory(category: String): Int {
        return when (category) {
            "story" -> STORY_POSITION
            "topic" -> TOPIC_POSITION
            "magazine" -> MAGAZINE_POSITION
            "profile" -> PROFILE_POSITION
            "social" -> SOCIAL_POSITION
            else -> -1
        }
    }

    fun adapterAt(tabPosition: Int): SearchResultAdapter? {
        return adaptersByPosition[tabPosition]
    }

    /**
     * Position 0 and any unlisted position get the top tab title.
     */
    override fun getPageTitle(position: Int): CharSequence {
        val resId = when (position) {
            STORY_POSITION -> R.string.articles
            TOPIC_POSITION -> R.string.search_topics_tab
            MAGAZINE_POSITION -> R.string.search_magazines_tab
            PROFILE_POSITION -> R.string.search_people_tab
            SOCIAL_POSITION -> R.string.search_social_tab
            else -> R.string.search_top_tab
        }
        return activity.resources.getString(resId).uppercase(Locale.getDefault())
    }

    override fun getCount(): Int = TAB_COUNT

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    /**
     * Dropping the mapping keeps adapterAt from returning the adapter of a page leaving the pager;
     * the view is pooled with its adapter still set.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        adaptersByPosition.remove(position)
        viewPool.release(RecyclerView::class.java, obj)
        container.removeView(obj as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        var recyclerView = viewPool.obtain(RecyclerView::class.java, RecyclerView::class.java)
        // Null means nothing was pooled, so a view is built with its own adapter, which it keeps
        // whenever it is reused.
        if (recyclerView == null) {
            recyclerView = RecyclerView(activity)
            recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            recyclerView.adapter = SearchResultAdapter(seeMoreSearch, seeMoreNavigate, seeMoreSocial, onItemClickedInTab, onSocialMoreItemClicked, reachEndOfList)
        }

        val adapter = recyclerView.adapter as SearchResultAdapter
        adapter.setItems(itemsByTab[position])
        // A reused view may still hold an earlier scroll offset.
        recyclerView.scrollToPosition(0)
        adaptersByPosition[position] = adapter

        container.addView(recyclerView)
        return recyclerView
    }

    companion object {
        private val STORY_SEARCH_ENABLED = FeatureFlags.instance.enableStorySearch
        /**
         * With the flag on: 0 top, 1 story, 2 topic up to 5 social, and 6 tabs; with it off,
         * BASE_INDEX -1 gives topic 1 up to social 4, story -1, and 5 tabs.
         */
        private val BASE_INDEX = if (STORY_SEARCH_ENABLED) 0 else -1
        private val STORY_POSITION = if (STORY_SEARCH_ENABLED) 1 else -1
        private val TOPIC_POSITION = (BASE_INDEX + 2.toLong()).toInt()
        private val MAGAZINE_POSITION = (BASE_INDEX + 3.toLong()).toInt()
        private val PROFILE_POSITION = (BASE_INDEX + 4.toLong()).toInt()
        private val SOCIAL_POSITION = (BASE_INDEX + 5.toLong()).toInt()
        private val TAB_COUNT = (BASE_INDEX + 6.toLong()).toInt()
        const val MAX_TABS = 8
    }
}
