package flipboard.service

import app.rx.EventBus
import flipboard.model.FeedItem
import flipboard.model.TocSection

/**
 * One feed the user can open: its identity and description (held in tocSection, which is what the
 * user state stores) and the items loaded for it. Changes are posted on events.
 */
class Section(val tocSection: TocSection) {

    /**
     * A section known only by its remote id; feedType is "topic", "magazine", "profile", "board"
     * or null.
     */
    constructor(
        remoteId: String,
        feedType: String?,
        title: String?,
        service: String?,
        imageUrl: String?,
        includeInFirstLaunch: Boolean,
    ) : this(TocSection().apply {
        this.remoteid = remoteId
        this.feedType = feedType
        this.title = title
        this.service = service
        this.imageUrl = imageUrl
    }) {
        this.includeInFirstLaunch = includeInFirstLaunch
    }

    /**
     * Whether this section is among those set up for a first launch.
     */
    var includeInFirstLaunch = false
        private set

    val events = EventBus<Event>()
    val eventBus: EventBus<Event>
        get() = events

    var remoteId: String
        get() = tocSection.remoteid
        set(value) {
            tocSection.remoteid = value
        }

    val sectionId: String
        get() = remoteId

    val title: String?
        get() = tocSection.title

    val description: String?
        get() = tocSection.description

    val service: String?
        get() = tocSection.service

    val feedType: String?
        get() = tocSection.feedType

    val sectionType: String?
        get() = feedType

    val imageUrl: String?
        get() = tocSection.imageUrl

    val isTopic: Boolean
        get() = feedType == "topic"

    val isMagazine: Boolean
        get() = feedType == "magazine"

    val isProfile: Boolean
        get() = feedType == "profile"

    val isBoard: Boolean
        get() = feedType == "board"

    /**
     * The loaded items, in feed order. Assigning replaces them all and posts ItemsChanged.
     */
    var items: List<FeedItem> = emptyList()
        set(value) {
            field = value.toList()
            events.post(Event.ItemsChanged)
        }

    /**
     * The items of a finished fetch; the same list as items.
     */
    var fullItems: List<FeedItem>
        get() = items
        set(value) {
            items = value
        }

    var isLoading = false

    /**
     * True while a fetch for this section runs; finishUpdate ends it.
     */
    var isUpdating = false
    var hasMore = true
    var isEndOfFeed = false
    var firstPageDone = false

    fun findItemById(itemId: String?): FeedItem? =
        if (itemId == null) null else items.firstOrNull { it.id == itemId }

    fun getItemById(itemId: String?): FeedItem? = findItemById(itemId)

    /**
     * Whether id names this section, with or without the "auth/" prefix.
     */
    fun matchesId(id: String?): Boolean = idsMatch(remoteId, id)

    fun notifyUpdated() {
        events.post(Event.Updated)
    }

    fun finishUpdate() {
        isUpdating = false
        events.post(Event.EndUpdate)
    }

    override fun toString(): String = "Section($remoteId, $title)"

    /**
     * What happens to a section; posted on its events.
     */
    sealed class Event {
        object Started : Event()
        object Loading : Event()
        object Updated : Event()
        object Failed : Event()
        object EndUpdate : Event()
        object ItemsChanged : Event()
        object ContributorsUpdated : Event()
        object AuthorLoaded : Event()
        class NewItem(val item: FeedItem) : Event()
        class ItemAdded(val isLoadMore: Boolean, val item: FeedItem) : Event()
        class FetchTriggered(val isLoadMore: Boolean) : Event()
        class FetchStarted(val isLoadMore: Boolean) : Event()
        class FetchFailed(val isLoadMore: Boolean, val throwable: Throwable) : Event()
        class FetchEnded(val isLoadMore: Boolean) : Event()
        class MetadataProcessed(val isLoadMore: Boolean) : Event()

        /**
         * An action the server sent with the end of a feed, with its message to show, if any.
         */
        class Action(val message: String?) : Event()
    }

    /**
     * Item filters are plain functions; Java code applies them through matches.
     */
    object ItemFilters {
        @JvmStatic
        fun matches(filter: (Any?) -> Boolean, item: Any?): Boolean = filter(item)
    }

    companion object {
        private const val AUTH_PREFIX = "auth/"

        private fun String.withoutAuthPrefix(): String = removePrefix(AUTH_PREFIX)

        /**
         * Remote ids name the same section when they are equal once an "auth/" prefix is set aside:
         * "auth/flipboard/coverstories" matches "flipboard/coverstories". A null id matches nothing.
         */
        @JvmStatic
        fun idsMatch(id: String?, otherId: String?): Boolean =
            id != null && otherId != null && id.withoutAuthPrefix() == otherId.withoutAuthPrefix()

        @JvmStatic
        fun isSameRemoteId(id: String?, otherId: String?): Boolean = idsMatch(id, otherId)

        @JvmStatic
        fun topicEquals(id: String?, otherId: String?): Boolean = idsMatch(id, otherId)

        @JvmStatic
        fun equalsWith(id: String?, otherId: String?): Boolean = idsMatch(id, otherId)
    }
}
