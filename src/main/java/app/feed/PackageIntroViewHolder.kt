/*
 * Shows an intro card whose main text is the item key, with the section title and section id in
 * the author name and description fields. The click listener set once in init reads introItem only
 * when clicked, so it always acts on the most recently bound card, and bind must run before any
 * click reaches it.
 */
package app.feed

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import ads.SectionActionHandler
import app.util2.setTextOrHide
import flipboard.core.R
import flipboard.service.Section

class PackageIntroViewHolder(
    parent: ViewGroup,
    actionHandler: SectionActionHandler,
) : FeedItemViewHolder(
    LayoutInflater.from(parent.context)
        .inflate(R.layout.package_item_intro, parent, false)
) {
    private val titleView: TextView = itemView.findViewById(R.id.package_item_intro_text)!!
    private val authorNameView: TextView = itemView.findViewById(R.id.package_item_intro_author_name)!!
    private val authorDescriptionView: TextView = itemView.findViewById(R.id.package_item_intro_author_description)!!
    private lateinit var introItem: ItemIntroCard

    init {
        authorNameView.setOnClickListener {
            // Nothing opens when the bound card has no sectionLink.
            introItem.sectionLink?.let { link ->
                actionHandler.openSubsection(link)
            }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        introItem = packageItem as ItemIntroCard

        titleView.text = introItem.itemKey

        authorNameView.setTextOrHide(introItem.sectionTitle)
        authorDescriptionView.setTextOrHide(introItem.sectionId)
    }

}
