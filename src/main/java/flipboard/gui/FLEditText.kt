package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import com.rengwuxian.materialedittext.MaterialEditText
import flipboard.core.R

/**
 * The app's text field: a MaterialEditText (validators, helper and error text under the line).
 * In a layout, `inverted` marks a field drawn on a dark background (white text and line).
 */
open class FLEditText(context: Context?, attrs: AttributeSet?) : MaterialEditText(context, attrs) {
    init {
        if (context != null && attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.FLEditText)
            if (ta.getBoolean(R.styleable.FLEditText_inverted, false)) {
                setTextColor(android.graphics.Color.WHITE)
                setBaseColor(android.graphics.Color.WHITE)
            }
            ta.recycle()
        }
    }
}
