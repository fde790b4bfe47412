/*
 * Binds a single section row: an optional avatar image, the section title, and a follow button
 * tied to the current user's section for the link. The whole row forwards clicks to the item
 * listener, using the item stored by the latest bind, so bind must run before any click. Each bind
 * gets or creates that section on the current user and hands it to the follow button.
 */
package app.tv.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.tv.home.TvHomeView.ItemListener
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager

internal class SectionRowViewHolder(parent: ViewGroup,
                                    eventHandler: ItemListener
) : HomeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flipboard_tv_home_section_row,
        parent, false)) {
    private val avatar: FLMediaView = itemView.findViewById(R.id.flipboard_tv_home_section_row_avatar)!!
    private val title: TextView = itemView.findViewById(R.id.flipboard_tv_home_section_row_title)!!
    private val followButton = itemView.findViewById<FollowButton>(
            R.id.flipboard_tv_home_section_row_follow_button
    )!!.apply {
        setCentered(true)
    }
    private lateinit var sectionRowItem: SectionRowItem

    init {
        // sectionRowItem is read when the click happens, not when the listener is set, so a click
        // reports the link of the latest bound item.
        itemView.setOnClickListener {
            eventHandler.onSectionLinkClick(sectionRowItem.sectionLink)
        }
    }


    override fun bind(item: HomeItem) {
        sectionRowItem = item as SectionRowItem
        val sectionImage = sectionRowItem.sectionLink.image
        // With no image the avatar is GONE and takes no space; a recycled holder sets it VISIBLE
        // again when the next item has an image.
        if (sectionImage != null) {
            avatar.visibility = View.VISIBLE
            ImageManager.createRequestBuilder(itemView.context)
                    .removeBorder()
                    .withValidImage(sectionImage)
                    .intoMediaView(avatar)
        } else {
            avatar.visibility = View.GONE
        }
        val sectionTitle = sectionRowItem.sectionLink.title
        this.title.text = sectionTitle
        val currentUser = FlipboardManager.getInstance().currentUser
        // Finds the section by the link's remote id on the current user, creating one with the
        // link's title when none exists.
        val section = currentUser.getOrCreateSection(sectionRowItem.sectionLink.remoteid,
                sectionTitle, null, null, null, false)
        // Tags the button with this screen's source string before it receives the section.
        followButton.from = "flipboard_tv_home"
        followButton.setSection(section)
    }
}
