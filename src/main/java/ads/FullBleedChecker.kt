/*
 * Decides full-bleed display: it rejects nsfw items, missing or ineligible images, images under
 * 1/2.5 of the parent, and aspect ratios off by the configured limit or more.
 */
package ads

import com.flipboard.data.models.ValidImage
import flipboard.model.FeedItem
import flipboard.service.ConfigSettingsLoader
import items.ValidItem
import kotlin.math.abs

object FullBleedChecker {
    fun isFullBleedImage(item: ValidItem<FeedItem>, image: ValidImage?, parentWidth: Int, parentHeight: Int): Boolean {
        // E.g. a 400x300 image in a 1000x750 parent passes both size checks, since 1000 and 750
        // are not below the parent's sides.
        return !(item.legacyItem.nsfw > 0 // not nsfw
                || image == null // image exists
                || !image.isFullBleedEligible
                || image.width * 2.5f < parentWidth // not small x
                || image.height * 2.5f < parentHeight // not small y
                || !(abs(image.aspectRatio - parentWidth / parentHeight.toFloat()) < ConfigSettingsLoader.getConfig().getImageMaxFullBleedRatioDifference()))
    }
}
