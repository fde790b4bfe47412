package tracking

/**
 * The page a web page was opened from: its address, sent as the page's Referer.
 */
class PageReferrer(val url: String)
