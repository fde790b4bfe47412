/*
 * A ViewPager adapter that builds one vertical RecyclerView per page when the pager asks for it.
 * Each page is backed by one of two PeopleList adapters that are created once with this adapter
 * and outlive the pages. People added to a list therefore stay in it, and a page the pager
 * destroys and rebuilds shows everything already loaded. The load-more callbacks also live on the
 * lists, so they can be set before or after a page exists.
 */
package app.community

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.Commentary
import flipboard.service.Section

/**
 * The two pages of a community group's people: its members and its contributors, each a list of
 * names that grows as pages of people arrive. Scrolling to the end of a list asks for its next page
 * (see [setOnLoadMoreMembers], [setOnLoadMoreContributors]).
 */
class GroupMembersPagerAdapter(private val activity: FlipboardActivity, private val section: Section) : PagerAdapter() {
    private val members = PeopleList()
    private val contributors = PeopleList()

    fun addMembers(people: List<Commentary>) = members.add(people)

    fun addContributors(people: List<Commentary>) = contributors.add(people)

    /**
     * Replaces any earlier callback. The field starts null, so reaching the end of the list asks
     * for nothing until one is set.
     */
    fun setOnLoadMoreMembers(onLoadMore: () -> Unit) {
        members.onLoadMore = onLoadMore
    }

    fun setOnLoadMoreContributors(onLoadMore: () -> Unit) {
        contributors.onLoadMore = onLoadMore
    }

    /**
     * Page 0 is members and page 1 is contributors. getPageTitle and instantiateItem map every
     * other position to contributors.
     */
    override fun getCount(): Int = 2

    override fun getPageTitle(position: Int): CharSequence =
        activity.getString(if (position == 0) R.string.community_group_members_tab else R.string.community_group_contributors_tab_title)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val list = if (position == 0) members else contributors
        val view = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = list
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // canScrollVertically(1) is false once the list can move no further down.
                    // onLoadMore is read at call time, so a callback set after the page was built
                    // is still used.
                    if (!recyclerView.canScrollVertically(1)) list.onLoadMore?.invoke()
                }
            })
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    /**
     * instantiateItem returns the RecyclerView itself as the page key, so a page matches only by
     * identity.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    private class PeopleList : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val people = ArrayList<Commentary>()
        var onLoadMore: (() -> Unit)? = null

        fun add(more: List<Commentary>) {
            // The new rows are announced as one range starting at the old size. With 20 people and
            // 10 more, positions 20 to 29 are inserted.
            val start = people.size
            people.addAll(more)
            notifyItemRangeInserted(start, more.size)
        }

        override fun getItemCount(): Int = people.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // 12dp converted to pixels. At density 2.0 that is 24 px on every side of the row.
            val padding = (12 * parent.resources.displayMetrics.density).toInt()
            val row = TextView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setPadding(padding, padding, padding, padding)
            }
            return object : RecyclerView.ViewHolder(row) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val person = people[position]
            (holder.itemView as TextView).text = person.authorDisplayName ?: person.authorUsername
        }
    }
}
