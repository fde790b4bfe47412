package com.flipboard.ui.core.tag

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import flipboard.core.R

/**
 * The tag on an item pinned to the top of its magazine: the word "Pinned" in a small box, red on
 * white, or (in the tablet colours) white on red.
 */
class PinnedItemTag @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    init {
        setText(R.string.pinned_item_tag)
        textSize = 10f
        gravity = Gravity.CENTER
        val padding = (4 * resources.displayMetrics.density).toInt()
        setPadding(padding * 2, padding, padding * 2, padding)
        setTabletColorScheme(false)
    }

    /** The tablet colours (white on red) or the phone's (red on white). */
    fun setTabletColorScheme(tablet: Boolean) {
        val red = context.getColor(R.color.pinned_tag_red)
        setTextColor(if (tablet) Color.WHITE else red)
        setBackgroundColor(if (tablet) red else Color.WHITE)
    }
}
