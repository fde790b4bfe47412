/*
 * Builds a square tile by reading which dimension is constrained from the view's attributes and
 * inflating the matching layout into itself. It then fills the base tile view's image, title and
 * subtitle fields from that layout.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import flipboard.core.R

class StandardSquareTile @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleRes: Int = 0
) : BaseTileView(context, attrs, defStyleRes) {

    private lateinit var dimensionConstrained: Orientation

    init {
        val typedArray: TypedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.StandardSquareTile,
            0,
            0
        )
        // The attribute's integer is used as an index into Orientation. A missing attribute gives
        // -1, so it and any other out-of-range index fall back to HEIGHT.
        dimensionConstrained = Orientation.values().getOrNull(
            typedArray.getInt(
                R.styleable.StandardSquareTile_dimensionConstrainted,
                -1
            )
        ) ?: Orientation.HEIGHT
        typedArray.recycle()

        val layoutRes = when (dimensionConstrained) {
            Orientation.HEIGHT -> R.layout.standard_square_aspect_tile_height_constrained
            Orientation.WIDTH -> R.layout.standard_square_aspect_tile_width_constrained
        }
        View.inflate(context, layoutRes, this)
        // requireViewById throws if an id is absent, so both layouts must define all four views.
        imageView = requireViewById(R.id.tile_image_view)
        titleView = requireViewById(R.id.tile_title_view)
        primarySubTitleView = requireViewById(R.id.tile_primary_subtitle_view)
        secondarySubTitleView = requireViewById(R.id.tile_secondary_subtitle_view)
    }
}
