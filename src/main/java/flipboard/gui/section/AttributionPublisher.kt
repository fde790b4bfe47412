/*
 * A text view that binds a section and a feed item and shows publisher attribution built by
 * AttributionTextFormatter, with a leading icon when the item's contentQuality is exactly "high".
 * bind stores both values and rebuilds the text. setInverted switches the colour between white and
 * the theme's tertiary text colour and rebuilds only when the value actually changes.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import flipboard.core.R
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.service.Section
import app.util2.getColorCompat
import app.util2.resolveAttrData

/**
 * A text view that shows the publisher attribution for an item.
 */
class AttributionPublisher(context: Context, attrs: AttributeSet) : FLTextView(context, attrs), Attributable {
    /**
     * The icon is created on first need and then reused across binds.
     */
    private val highContentQualityIcon: Drawable by lazy {
        createHighContentQualityIcon(this)
    }
    private var section: Section? = null
    private var item: FeedItem? = null

    private var inverted = false

    init {
        compoundDrawablePadding = resources.getDimensionPixelSize(R.dimen.item_space_small)
    }

    private fun updateText() {
        // The same colour goes to the formatter and to the view, so the formatted spans match the
        // plain text.
        val quoteColor = if (inverted) getColorCompat(context, R.color.white) else context.resolveAttrData(R.attr.textTertiary)
        setTextColor(quoteColor)
        text = AttributionTextFormatter.format(context, section, item, quoteColor, true, true, true)
    }

    override fun bind(section: Section?, item: FeedItem) {
        this.item = item
        this.section = section
        // Passing null clears an icon left over from an earlier bind when the view is reused.
        // Intrinsic bounds mean no setBounds call is needed.
        setCompoundDrawablesRelativeWithIntrinsicBounds(
                if (item.contentQuality == "high") highContentQualityIcon else null,
                null,
                null,
                null
        )
        updateText()
    }

    override fun setInverted(inverted: Boolean) {
        // If this runs before bind, the formatter receives a null section and a null item.
        if (this.inverted != inverted) {
            this.inverted = inverted
            updateText()
        }
    }
}
