package flipboard.io

import flipboard.service.Section

/**
 * The user's favorite sections (the home carousel) and the sections opted out of it.
 */
data class FavoritesAndOptOuts(val sections: List<Section>, val optOuts: List<Section>) {
    /** The favorite sections, under the name the carousel's views read them by. */
    val favorites: List<Section> get() = sections
}
