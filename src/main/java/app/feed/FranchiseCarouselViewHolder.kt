/*
 * Shows a franchise carousel package as a title, a description and a horizontal list of
 * section-link items. bind stores the section and item list in lateinit fields that the inner
 * adapter reads directly, so the adapter must not be asked for a count or a view before the first
 * bind. Each bind recomputes whether any item is a profile or topic link, passes that flag to the
 * adapter and refreshes the whole list.
 */
package app.feed

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads.SectionActionHandler
import items.FeedItemWrapper
import items.ValidItem
import app.util2.setTextOrHide
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section

class FranchiseCarouselViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler)
    : FeedItemViewHolder(
    LayoutInflater.from(parent.context)
        .inflate(R.layout.package_franchise_carousel_gateway, parent, false)
) {
    private lateinit var sectionLinkItems: List<ValidItem<FeedItem>>
    private lateinit var section: Section
    /**
     * Resolved lazily, on the first call from the item decoration, when itemView's resources are
     * already available.
     */
    private val spacing: Int by lazy {
        itemView.context.resources.getDimensionPixelSize(R.dimen.spacing_12)
    }
    private val adapter = CarouselAdapter()

    private val titleView: TextView = itemView.findViewById(R.id.package_franchise_carousel_title)!!
    private val descriptionView: TextView = itemView.findViewById(R.id.package_franchise_carousel_description)!!
    private val recyclerView: RecyclerView = itemView.findViewById(R.id.package_franchise_carousel_item_list)!!

    init {
        with (recyclerView) {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = this@FranchiseCarouselViewHolder.adapter
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    // Only adapter position 0 gets a left gap while every item gets a right gap,
                    // so with spacing s three items lay out as s, item, s, item, s, item, s, and
                    // neighbours are never separated by 2s.
                    if (parent.getChildAdapterPosition(view) == 0) {
                        outRect.left = spacing
                    }
                    outRect.right = spacing
                }
            })
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        this.section = section

        // Smart cast for the lines below; any other PackageItem type throws ClassCastException
        // here.
        packageItem as FranchiseCarouselPackageItem

        titleView.setTextOrHide(packageItem.title)
        descriptionView.setTextOrHide(packageItem.description)

        // The same item must also implement FeedItemsProvider, otherwise this cast throws.
        sectionLinkItems = (packageItem as FeedItemsProvider).items

        // Whether this carousel contains any profile or topic links
        val hasProfileOrTopic = sectionLinkItems.any {
            (it is FeedItemWrapper && (it.type == "profile" || it.type == "topic"))
        }

        // One flag is shared by every row, so a single profile or topic item changes how all
        // carousel rows are bound.
        adapter.setHasProfileOrTopic(hasProfileOrTopic)
        adapter.notifyDataSetChanged()
    }

    inner class CarouselAdapter : RecyclerView.Adapter<MagazineViewHolder>() {
        private var hasProfileOrTopic = false

        /**
         * Reads the holder's current list at call time, so the count follows the latest bind.
         */
        override fun getItemCount() = sectionLinkItems.size

        override fun onBindViewHolder(holder: MagazineViewHolder, position: Int) {
            holder.bindItem(
                sectionLinkItems[position],
                actionHandler,
                hasProfileOrTopic,
                "ngl_carousel"
            )
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MagazineViewHolder {
            // Uses the section stored by the most recent bind.
            return MagazineViewHolder.create(section, parent)
        }

        fun setHasProfileOrTopic(value: Boolean) {
            hasProfileOrTopic = value
        }
    }
}
