/*
 * Base for tile views: sets wrap-width, match-height layout params and a rounded-corner
 * background, and leaves subclasses to assign the four lateinit child views before use.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section

abstract class BaseTileView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleRes: Int = 0
) : ConstraintLayout(context, attrs, defStyleRes) {
    lateinit var imageView: FLMediaView
    lateinit var titleView: TextView
    lateinit var primarySubTitleView: TextView
    lateinit var secondarySubTitleView: TextView
    var tileItem: FeedItem? = null
    var suggestedSection: Section? = null

    init {
        layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.MATCH_PARENT
        )

        background = AppCompatResources.getDrawable(context, R.drawable.round_corner_tile_background)
        // Clipping to the outline makes children such as the image follow the background's rounded
        // corners instead of drawing square over them.
        clipToOutline = true
    }
}
