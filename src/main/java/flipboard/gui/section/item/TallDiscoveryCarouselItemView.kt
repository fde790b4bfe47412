/*
 * Tall discovery carousel tile that inflates its own layout and assigns its image, title and two
 * subtitle views to the fields inherited from BaseTileView.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import flipboard.core.R

class TallDiscoveryCarouselItemView constructor(
    context: Context, attrs: AttributeSet? = null, defStyleRes: Int = 0
) : BaseTileView(context, attrs, defStyleRes) {
    init {
        View.inflate(context, R.layout.tall_discovery_carousel_item, this)

        // requireViewById throws if the layout lacks an id, so a missing view fails at
        // construction.
        imageView = requireViewById(R.id.tile_image_view)
        titleView = requireViewById(R.id.tile_title_view)
        primarySubTitleView = requireViewById(R.id.tile_primary_subtitle_view)
        secondarySubTitleView = requireViewById(R.id.tile_secondary_subtitle_view)
    }
}
