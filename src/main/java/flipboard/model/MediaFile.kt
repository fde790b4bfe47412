package flipboard.model

/** One file of a VAST video creative: where it is, its MIME type and its size in pixels. */
class MediaFile(val uri: String?, val type: String?, val width: Int, val height: Int)
