package app.boards

import flipboard.service.Section

/**
 * Empty onFavoritesChanged callback
 * used as a default callback in [confirmDeleteSection]
 */
val EmptyFavoritesCallback: (List<Section>, List<Section>) -> Unit = { _, _ -> }
