/*
 * Builds the card's views once per holder: a frame holding the inflated carousel layout, its two
 * header texts and a horizontal list. Each bind then fills the texts and gives the list a new
 * adapter over the item's magazines. The holder keeps only these views between binds.
 */
package app.feed

import ads.SectionActionHandler
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util2.setTextOrHide
import flipboard.core.R
import flipboard.gui.section.item.MagazinePageboxAdapter
import flipboard.service.Section

/**
 * A recommendation of magazines in the phone feed ([MagazinePageboxItem]): its framing header and the
 * magazines' tiles side by side ([MagazinePageboxAdapter]); a tap on a tile opens the magazine.
 */
internal class MagazinePageboxViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) : FeedItemViewHolder(
    FrameLayout(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        LayoutInflater.from(parent.context).inflate(R.layout.mag_rec_card_carousel_view, this)
    }
) {
    // The !! makes a layout without these ids fail when the holder is created rather than at bind.
    private val header: TextView = itemView.findViewById(R.id.magazine_rec_framing_header)!!
    private val subheader: TextView = itemView.findViewById(R.id.magazine_rec_framing_subheader)!!
    private val list: RecyclerView = itemView.findViewById<RecyclerView>(R.id.magazine_carousel_list)!!.apply {
        // Horizontal, so the magazines' tiles sit side by side.
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    override fun bind(valid: PackageItem, section: Section) {
        val pagebox = valid as MagazinePageboxItem
        // Without a title, the default header text is used.
        header.setTextOrHide(pagebox.title ?: itemView.context.getString(R.string.topic_rec_card_value_prop_header))
        subheader.text = itemView.context.getString(R.string.magazine_recommendation_default_framing_subheader)
        // A new adapter on every bind replaces the one a recycled holder showed, so a previous
        // pagebox's tiles don't remain.
        list.adapter = MagazinePageboxAdapter(section, actionHandler, pagebox.magazines)
    }
}
