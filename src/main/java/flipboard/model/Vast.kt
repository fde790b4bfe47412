package flipboard.model

/**
 * A VAST video ad document, as far as the app reads it: the ad it serves and the URLs its
 * impression is reported to.
 */
class Vast(val ad: Ad?) {
    class Ad(val impression: List<String>?)
}
