package flipboard.model

/**
 * The tracking events of a VAST video creative: for each playback event, the URLs to request
 * when it happens (null when the creative tracks none for that event).
 */
class Tracking {
    var start: List<String>? = null
    var firstQuartile: List<String>? = null
    var midpoint: List<String>? = null
    var thirdQuartile: List<String>? = null
    var complete: List<String>? = null
    var pause: List<String>? = null
    var fullscreen: List<String>? = null
}
