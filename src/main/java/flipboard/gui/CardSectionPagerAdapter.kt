/*
 * Builds each carousel page when the pager asks for it, from the ConfigSection at that position,
 * and adds it to the container. It returns the page view itself as the page's key, which
 * isViewFromObject matches by identity and destroyItem removes again.
 */
package flipboard.gui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import flipboard.core.R
import flipboard.gui.section.SectionLinkHandler
import flipboard.model.ConfigSection
import flipboard.util.ImageManager

/**
 * The pages of a spotlight carousel ([flipboard.gui.section.item.AutoScrollViewPager]): one for each
 * of [sections], its brick picture under its title; a tap opens the section.
 */
class CardSectionPagerAdapter(private val context: Context, private val sections: List<ConfigSection>) : PagerAdapter() {

    override fun getCount(): Int = sections.size

    /**
     * instantiateItem hands out the page view as its key, so a view matches only its own key.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val section = sections[position]
        val page = LayoutInflater.from(context).inflate(R.layout.card_section_page, container, false)
        page.findViewById<TextView>(R.id.card_section_page_title)!!.text = section.title
        ImageManager.createRequestBuilder(context).load(section.brick).intoMediaView(page.findViewById(R.id.card_section_page_image)!!)
        page.setOnClickListener {
            // Builds the section link from the section's remote id, title and image URL, leaving
            // the other two arguments null, and opens it with "explore" as the second argument.
            SectionLinkHandler.fromSectionInfo(section.remoteid, null, section.title, null, section.imageURL).open(context, "explore")
        }
        // The pager shows only pages the adapter itself has added to the container, so the page is
        // added here before it is returned.
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // obj is the view that instantiateItem returned, so the cast holds.
        container.removeView(obj as View)
    }
}
