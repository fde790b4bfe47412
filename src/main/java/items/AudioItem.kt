package items

import com.flipboard.data.models.ValidImage

/**
 * A playable audio item (a podcast episode) with what its player shows: the stream's URL, the
 * episode's picture and the lines under its title.
 */
class AudioItem<T>(
    core: ValidCore<T>,
    val mediaUrl: String,
    val image: ValidImage?,
    val subtitle: String?,
    val byline: String?,
    val authorName: String?,
    /** The id the server knows the item's source by. */
    val sid: String?,
) : ValidItem<T>(TYPE_AUDIO, core) {
    val itemId: String get() = id

    companion object {
        const val TYPE_AUDIO = "audio"
    }
}
