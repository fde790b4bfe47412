package metrics

import android.content.Context
import flipboard.core.R

/**
 * The label beside a count of this metric type: the profile's name for it (profile_metric_*), in the singular for a
 * count of one; a type without one reads as the type, in the singular for one ("followers" -> "follower").
 */
fun String.toCountLabel(context: Context, count: Int): String {
    val (plural, singular) = when (this) {
        "articles" -> R.string.profile_metric_flips to R.string.profile_metric_flips_singular
        "favorite" -> R.string.profile_metric_likes to R.string.profile_metric_likes_singular
        "magazineCount" -> R.string.profile_metric_magazines to R.string.profile_metric_magazines_singular
        "packageCount" -> R.string.profile_metric_packages to R.string.profile_metric_packages_singular
        "videos" -> R.string.profile_metric_videos to R.string.profile_metric_videos_singular
        else -> return if (count == 1 && length > 1 && endsWith("s")) dropLast(1) else this
    }
    return context.getString(if (count == 1) singular else plural)
}
