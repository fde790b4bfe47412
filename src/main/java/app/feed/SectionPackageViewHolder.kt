/*
 * Inflates the section package layout and fills it from a SectionItemModel: cover image, title,
 * optional circular avatar and author, plus the footer and action bar binders. Bind must run
 * before any click, because the click listener reads the lateinit item that bind stores and would
 * throw otherwise. Each bind overwrites the stored item, so a recycled holder opens whatever it
 * last showed.
 */
package app.feed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import ads.SectionActionHandler

import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageManager

import app.util2.setTextOrHide

class SectionPackageViewHolder(
        section: Section,
        parent: ViewGroup,
        actionHandler: SectionActionHandler
) : FeedItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_item_section, parent, false)) {

  /**
   * The !! makes a layout that lacks any of these ids fail when the holder is built rather than
   * later in bind.
   */
  private val imageView: FLMediaView = itemView.findViewById(R.id.package_item_section_image)!!
  private val titleView: TextView = itemView.findViewById(R.id.package_item_section_title)!!
  private val avatarView: FLMediaView = itemView.findViewById(R.id.package_item_section_avatar)!!
  private val authorView: TextView = itemView.findViewById(R.id.package_item_section_author)!!

  private val sectionMediaBinder = ItemFooterHelper(section, itemView, actionHandler, reactionsEnabled = false)
  private val actionBarBinder = ActionBarBinder(itemView, actionHandler, showActionList = true, isOverlay = false)

  private lateinit var sectionItem: SectionItemModel

  init {
    itemView.setOnClickListener { view ->
      val sectionItem = sectionItem.item
      actionHandler.openArticle(sectionItem, itemView, "layout")
    }
  }

  override fun bind(packageItem: PackageItem, section: Section) {
    // Any other PackageItem type throws ClassCastException here.
    val sectionItem = packageItem as SectionItemModel
    this.sectionItem = sectionItem
    actionBarBinder.bind(sectionItem)

    sectionMediaBinder.bind(sectionItem.item.feedItem, true)

    val context = itemView.context!!
    ImageManager.createRequestBuilder(context)
        .withValidImage(sectionItem.coverImage)
        .into(imageView)

    titleView.text = sectionItem.title

    val avatar = sectionItem.avatar
    if (avatar == null) {
      avatarView.visibility = View.GONE
    } else {
      avatarView.visibility = View.VISIBLE
      ImageManager.createRequestBuilder(context)
          .circleCrop()
          .placeholderResource(R.drawable.avatar_default)
          .withValidImage(avatar)
          .into(avatarView)
    }

    authorView.setTextOrHide(sectionItem.item.author)
  }
}
