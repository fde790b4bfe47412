package flipboard.service

/**
 * The trail of what the app did lately, attached to crash and issue reports: breadcrumbs the
 * screens leave and the last network requests. Only the newest entries are kept.
 */
class CrashInfo {
    val breadcrumbs: MutableList<String> = BoundedList(MAX_BREADCRUMBS)
    val networkUrls: MutableList<String> = BoundedList(MAX_NETWORK_URLS)

    fun trackNetworkUrl(url: String) {
        networkUrls.add(url)
    }

    override fun toString(): String = "breadcrumbs: $breadcrumbs, network: $networkUrls"

    /**
     * A list that drops its oldest entry once it holds max entries; safe to use from any thread.
     */
    private class BoundedList(private val max: Int) : java.util.AbstractList<String>() {
        private val items = ArrayDeque<String>()

        override val size: Int
            @Synchronized get() = items.size

        @Synchronized
        override fun get(index: Int): String = items[index]

        @Synchronized
        override fun add(element: String): Boolean {
            if (items.size == max) {
                items.removeFirst()
            }
            items.addLast(element)
            return true
        }

        @Synchronized
        override fun toString(): String = items.toString()
    }

    private companion object {
        const val MAX_BREADCRUMBS = 50
        const val MAX_NETWORK_URLS = 20
    }
}
