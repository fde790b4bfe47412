package flipboard.model

/**
 * A VAST video ad document, as far as the app reads it: the ad it serves, the URLs its
 * impression is reported to, and its creatives (the linear video with its media files, its
 * tracking events and where a click on it goes).
 */
class Vast(val ad: Ad?) {
    class Ad(val impression: List<String>?, val creatives: List<Creative>? = null)

    class Creative(val linear: Linear?)

    /** A linear (video) creative: the files it can play, its tracking events and its click URLs. */
    class Linear(
        val mediaFiles: List<MediaFile>?,
        val trackingEvents: Tracking? = null,
        val clickThrough: String? = null,
        val clickTracking: List<String>? = null
    )
}
