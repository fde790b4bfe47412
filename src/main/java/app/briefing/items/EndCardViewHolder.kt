/*
 * Row holder for the end card. It inflates the layout, loads the background image from the
 * feature-flag URL once at construction and sends taps to a callback.
 */
package app.briefing.items

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import app.experiments.FeatureFlags
import flipboard.briefings.app.R
import flipboard.util.ImageManager

internal class EndCardViewHolder(
    parent: ViewGroup,
    private val endCardClicked: () -> Unit,
) : ListViewHolder(
    LayoutInflater.from(parent.context)
        .inflate(R.layout.homescreen_end_card, parent, false)
) {
    init {
        // The !! throws while the holder is being built if the layout has no background image
        // view.
        itemView.findViewById<ImageView>(R.id.homescreen_end_card_background_image)!!
            .apply {
                ImageManager.createRequestBuilder(itemView.context)
                    .withUrl(FeatureFlags.getBriefingEndCardImageUrl())
                    .intoImageView(this)
            }
        itemView.setOnClickListener { endCardClicked() }
    }
}
