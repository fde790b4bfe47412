package items

/** A picture ("image" item). */
class ImageItem<T>(core: ValidCore<T>) : ValidItem<T>(flipboard.model.FeedItem.TYPE_IMAGE, core)
