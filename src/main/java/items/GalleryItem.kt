package items

/** An album of pictures ("album" item). */
class GalleryItem<T>(core: ValidCore<T>) : ValidItem<T>(flipboard.model.FeedItem.TYPE_ALBUM, core)
