package flipboard.gui.section

/**
 * An item view that can be a page of a carousel (a storyboard's): the carousel tells it when its
 * page becomes the one shown and when it leaves, so that it starts or stops what it plays.
 */
interface CarouselItemBindable {
    fun setCarouselPageActive(active: Boolean)
}
