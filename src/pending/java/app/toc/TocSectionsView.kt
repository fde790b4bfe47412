package app.toc

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.MagazineTileView
import flipboard.model.TocSection
import flipboard.service.FlipboardManager

class TocSectionsView(
        context: Context,
        private val onClickSection: (TocSection) -> Unit
) {
    val recyclerView = RecyclerView(context)
    private val adapter = TocSectionsAdapter()

    private val items = arrayListOf<TocSectionItem>()

    init {
        // Columns are the available width divided by the minimum tile width, rounded down. For
        // example, 1080px / 300px gives 3 columns. The width must be at least one tile_min_width,
        // since GridLayoutManager rejects a span count below 1.
        val columnCount = (if (FlipboardManager.instance.isTablet) context.resources.getDimensionPixelSize(R.dimen.profile_width) else context.resources.displayMetrics.widthPixels) / context.resources.getDimensionPixelSize(R.dimen.tile_min_width)
        recyclerView.layoutManager = GridLayoutManager(context, columnCount, RecyclerView.VERTICAL, false)
        recyclerView.addItemDecoration(GridSpacingItemDecoration(context, columnCount))
        recyclerView.adapter = adapter
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    /**
     * Replaces every item and redraws the whole grid.
     */
    fun setSections(tocSections: MutableList<TocSection>){
        items.clear()
        items.addAll(tocSections.map {
            TocSectionItem(it)
        })
        adapter.notifyDataSetChanged()
    }

    private inner class TocSectionsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TocTileViewHolder) holder.bind(items[position], position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = TocTileViewHolder(parent)

        override fun getItemCount() = items.size
    }

    private inner class TocTileViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(MagazineTileView(parent.context)) {
        private val tile = itemView as MagazineTileView
        /**
         * Set in bind before the tile can be shown. Holders are reused, so the click handler reads
         * whichever item was bound last.
         */
        private lateinit var item: TocSectionItem

        init {
            tile.setOnClickListener {
                onClickSection(item.section)
            }
        }

        fun bind(item: TocSectionItem, position: Int) {
            this.item = item
            // Cycles the placeholder colors by position. With 4 colors, position 5 uses index 1.
            val color = TocSectionActions.placeholderColors[position % TocSectionActions.placeholderColors.size]
            tile.bindTocSection(item.section, color)
        }
    }
}
