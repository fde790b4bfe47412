package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.toc.MagazineGridItem
import app.util2.StringFormatter
import flipboard.core.R
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager

/**
 * View that displays a summary for a magazine.
 */
class MagazineTileView(context: Context) : MeasuredLayout(context) {

    private val backgroundImageView: FLMediaView by bindView(R.id.magazine_tile_image)

    val titleTextView: TextView by bindView(R.id.magazine_tile_title)

    private val subtitleTextView: TextView by bindView(R.id.magazine_tile_subtitle)

    private val typeIconView: ImageView by bindView(R.id.magazine_tile_type_icon)

    private val privateIconView: ImageView by bindView(R.id.magazine_tile_private_icon)

    private val iconsSpacerView: View by bindView(R.id.magazine_tile_icons_right_spacer)

    private val optionsIconView: ImageView by bindView(R.id.magazine_tile_options)

    init {
        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.magazine_tile, this)
    }

    private fun bindSection(tocSection: TocSection, isEditModeEnabled: Boolean, placeHolderResId: Int) {
        backgroundImageView.reset()
        val section = FlipboardManager.instance.currentUser.findSection(tocSection.remoteid)
        val availableImage = section?.coverItem?.availableImage
        ImageManager.createRequestBuilder(context)
            .placeholderResource(placeHolderResId)
            .load(availableImage)
            .into(backgroundImageView)
        subtitleTextView.text = ""
        titleTextView.text = tocSection.title
        privateIconView.visibility = View.VISIBLE
        typeIconView.visibility = if (tocSection.getRootTopic() == null) View.GONE else View.VISIBLE
        typeIconView.setImageResource(R.drawable.ic_personalize)
        optionsIconView.visibility = if (isEditModeEnabled) View.VISIBLE else View.GONE
    }

    private fun bindMagazine(magazine: Magazine, showDetails: Boolean, isEditModeEnabled: Boolean, placeHolderResId: Int) {
        backgroundImageView.reset()
        ImageManager.createRequestBuilder(context)
            .placeholderResource(placeHolderResId)
            .load(magazine.image)
            .into(backgroundImageView)

        // Reset the icons and the sub-title; they are shown again below when details are requested
        privateIconView.visibility = View.GONE
        typeIconView.visibility = View.GONE
        subtitleTextView.text = ""

        titleTextView.text = magazine.title
        if (showDetails) {
            privateIconView.visibility = if (magazine.isMagazineVisible) View.GONE else View.VISIBLE
            if (magazine.author?.userid != FlipboardManager.instance.currentUser.uid) {
                typeIconView.setImageResource(R.drawable.ic_group_small)
                typeIconView.visibility = View.VISIBLE
                subtitleTextView.text = if (magazine.author?.authorDisplayName != null) StringFormatter.format(resources.getString(R.string.toc_magazine_byline), magazine.author.authorDisplayName) else null
            }
        }
        optionsIconView.visibility = if (isEditModeEnabled) View.VISIBLE else View.GONE
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val l = paddingLeft
        val t = paddingTop
        val r = right - left - paddingRight
        val b = bottom - top - paddingBottom
        var y: Int

        // Background image view covers the entire area
        MeasuredLayout.helper.layoutCentered(backgroundImageView, l, t, r, b)

        // Options view is top-right aligned
        val optionsWidth = helper.layoutAtRight(optionsIconView, r, t, b, Gravity.TOP)

        // Title view is laid out at the top, left of the options view, with a start gravity
        y = t + helper.layoutAtTop(titleTextView, t, l, r - optionsWidth, Gravity.START)

        // Subtitle view alignment follows directly from the title view's
        helper.layoutAtTop(subtitleTextView, y, l, r, Gravity.START)

        // Private and Type icon views follows the spacer view which pushes them to the right
        y = r - helper.layoutAtRight(iconsSpacerView, r, t, b, Gravity.BOTTOM)
        y -= helper.layoutAtRight(typeIconView, y, t, b, Gravity.BOTTOM)
        helper.layoutAtRight(privateIconView, y, t, b, Gravity.BOTTOM)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec) // force square layout
        val widthSpec = View.MeasureSpec.makeMeasureSpec(widthSize, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(widthSize, View.MeasureSpec.EXACTLY)

        // Measure background image and options first
        measureChildWithZeroMargins(backgroundImageView, widthSpec, heightSpec)
        measureChildWithZeroMargins(optionsIconView, widthSpec, heightSpec)

        // Measure title view so that it doesn't overlap the options view
        measureChildWithMargins(titleTextView, widthSpec, helper.getWidthWithMargins(optionsIconView), heightSpec, 0)

        // Measure the bottom views
        measureChildWithZeroMargins(iconsSpacerView, widthSpec, heightSpec)
        measureChildWithZeroMargins(typeIconView, widthSpec, heightSpec)
        measureChildWithZeroMargins(privateIconView, widthSpec, heightSpec)

        // Measure subtitle, leaving room for the title and the bottom icons
        var topOffset = helper.getHeightWithMargins(titleTextView)
        topOffset += Math.max(helper.getHeightWithMargins(typeIconView), helper.getHeightWithMargins(privateIconView))
        measureChildWithMargins(subtitleTextView, widthSpec, 0, heightSpec, topOffset)
        super.onMeasure(widthSpec, heightSpec)
    }

    fun bindGridItem(magazineGridItem: MagazineGridItem, showDetails: Boolean, isEditModeEnabled: Boolean, placeHolderResId: Int) {
        when (magazineGridItem) {
            is MagazineGridItem.PromoTile -> { } // nop
            is MagazineGridItem.HeaderItem -> { } // nop
            is MagazineGridItem.MagazineTile -> bindMagazine(magazineGridItem.magazine, showDetails, isEditModeEnabled, placeHolderResId)
            is MagazineGridItem.BoardTile -> bindSection(magazineGridItem.tocSection, isEditModeEnabled, placeHolderResId)
        }
    }

    fun bindTocSection(tocSection: TocSection, placeHolderResId: Int) {
        backgroundImageView.reset()
        ImageManager.createRequestBuilder(context)
            .placeholderResource(placeHolderResId)
            .load(tocSection.image)
            .into(backgroundImageView)
        subtitleTextView.text = ""
        titleTextView.text = tocSection.title
        privateIconView.visibility = View.GONE
        typeIconView.visibility = View.GONE
        optionsIconView.visibility = View.GONE
    }
}
