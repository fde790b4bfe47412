package flipboard.service

import app.json.JsonHelper
import app.rx.EventBus
import app.rx.ValueHolder
import flipboard.model.AdHints
import flipboard.model.Image
import flipboard.model.Metric
import android.view.View
import app.rx.bindView
import io.reactivex.rxjava3.core.Observable
import flipboard.model.FeedSectionLink
import flipboard.model.FirstRunSection
import flipboard.model.SidebarGroup
import flipboard.model.TopicInfo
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

    /** A Flipboard TV section (feed type "tv"), whose tiles carry the TV logo. */
    fun hasTvLogo(): Boolean = feedType == "tv"

    /**
     * The loaded items, in feed order. Assigning replaces them all and posts ItemsChanged.
     */
    var items: List<FeedItem> = emptyList()
        set(value) {
            field = value.toList()
            events.post(Event.ItemsChanged)
        }

    /** The feed's items, and the items put into the feed on the device (a story like one opened). */
    val currentItems: List<FeedItem> get() = items
    val itemList: MutableList<FeedItem> = ArrayList()

    /** The first item of the feed, or null while it holds none. */
    val leadItem: FeedItem? get() = items.firstOrNull()

    /** The items as they change: the current list first, then the new one after each change. */
    val itemsObservable: Observable<List<FeedItem>>
        get() = events.events().filter { it === Event.ItemsChanged }.map { items }.startWithItem(items)

    /** Held by a caller while it reads the items. */
    val itemsLock = Any()

    /** Whether the user hid the item (muted its author or source, or hid it). */
    fun isItemHidden(item: FeedItem): Boolean = FlipboardManager.instance.currentUser.isItemHidden(item, true)

    /** With no items held yet, takes the ones cached on disk, if any. */
    fun ensureLoaded() {
        if (items.isEmpty()) {
            flipboard.io.FeedItemCache.readItemsFromDisk(remoteId).takeIf { it.isNotEmpty() }?.let { items = it }
        }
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
        updateEventBus.post(SectionUpdateEvent.SectionUpdate(this))
    }

    fun finishUpdate() {
        isUpdating = false
        events.post(Event.EndUpdate)
    }

    /**
     * A section opened from a section link (an author, topic or magazine named in an item).
     */
    constructor(link: FeedSectionLink) : this(TocSection().apply {
        remoteid = link.remoteid
        title = link.title
        description = link.description
        service = link.service
        feedType = link.feedType
        image = link.image
        userid = link.userID
    })

    /** The profile section of an account's user (its posts), under the account's name. */
    constructor(account: Account) : this(profileSectionId(account.user.uid), "profile", account.name, account.service, account.profileImageUrl, false)

    /**
     * The section of a topic (as topic pickers and the first launch list them).
     */
    constructor(topic: TopicInfo) : this(TocSection().apply {
        remoteid = topic.remoteid
        title = topic.title
        service = topic.service
        feedType = topic.feedType
        image = topic.tileImage
    })

    /**
     * A section the first launch sets up (from the first launch config), with the title to show.
     */
    constructor(section: FirstRunSection, title: String?) :
        this(section.remoteid, section.feedType, title, section.service, null, true)

    /**
     * Whether the section came from a Branch deep link (its favorite events say so).
     */
    var isBranchLink = false

    fun setFromBranch(fromBranch: Boolean) {
        isBranchLink = fromBranch
    }

    fun isFromBranch(): Boolean = isBranchLink

    /**
     * The row id in the user database's sections table; 0 (or negative) while the section is not
     * stored.
     */
    var id: Long = 0

    /**
     * The place in the user's table of contents; cover stories is at 0.
     */
    var position: Int = 0

    /**
     * Whether the section is in the user's table of contents (followed).
     */
    var inToc = false

    /**
     * Local-only sections (the home, activity and content sections) are never part of the synced
     * table of contents.
     */
    var isLocalOnly = false

    /**
     * Set when the section's items should be fetched again at the next refresh.
     */
    var needsRefresh = false

    /**
     * What the server tells about the section beyond its table of contents entry.
     */
    var meta = Meta()

    /**
     * The ad the section was promoted by (0 for none), its type, and the section it was opened
     * from; sent with the usage events of following it.
     */
    var adId: Int = 0
    var adType: String? = null
    var referringSectionId: String? = null

    val partnerId: String?
        get() = meta.partnerId

    val isCoverStories: Boolean
        get() = idsMatch(remoteId, COVER_STORIES_REMOTE_ID)

    /**
     * A section of a linked service account (not of Flipboard itself); it goes with the account.
     */
    val isServiceSection: Boolean
        get() = service != null && service != "flipboard"

    /**
     * A section of one author (a user profile); following it follows the author.
     */
    val isAuthorSection: Boolean
        get() = isProfile || feedType == FeedSectionLink.TYPE_AUTHOR

    /**
     * The service the author of an author section is followed on.
     */
    val followService: String
        get() = service ?: "flipboard"

    val isFollowingAuthor: Boolean
        get() = tocSection.isFollowingAuthor

    fun hasItems(): Boolean = items.isNotEmpty()

    /**
     * Whether other names the same section as this one (see idsMatch).
     */
    fun isSameAs(other: Section?): Boolean = other != null && idsMatch(remoteId, other.remoteId)

    /**
     * The entry the user state stores for this section.
     */
    fun toTocSection(): TocSection = tocSection

    /**
     * The user's muted authors or sources changed: the items shown have to be filtered again.
     */
    fun onMutesChanged() {
        events.post(Event.ItemsChanged)
    }

    /**
     * Whether the section is one of the user's favorites (the home carousel).
     */
    var isFavorited = false

    val type: String?
        get() = feedType

    val serviceName: String?
        get() = service

    fun isSameSection(other: Section?): Boolean = isSameAs(other)

    /** Keeps the metric values of the ad that showed this section (a promoted section link), for its follow to report. */
    fun trackMetricValues(values: flipboard.model.AdMetricValues?) {
        adMetricValues = values
    }

    /** A section of the user's own (their profile, a magazine they own): its items' likes and shares are theirs to see, not to add. */
    fun isPersonal(): Boolean = isOwnedBy(FlipboardManager.instance.currentUser)

    /** The text colour the section's metadata asks for ("textColor", e.g. "#222222"), or null for the theme's. */
    fun textColorOverride(): Int? = meta.textColor?.let { runCatching { android.graphics.Color.parseColor(it) }.getOrNull() }

    /** Whether [link] points at this section. */
    fun isSameSection(link: FeedSectionLink?): Boolean = link != null && idsMatch(remoteId, link.remoteid)

    /**
     * Gives the section the remote id the server now names it by; a null id changes nothing.
     */
    fun updateRemoteId(newRemoteId: String?) {
        if (newRemoteId != null) {
            remoteId = newRemoteId
        }
    }

    /**
     * The sidebar groups the server sent with the section's feed (metrics, contributors,
     * related sections); kept on disk by FeedItemCache.
     */
    var sidebarGroups: List<SidebarGroup> = emptyList()

    /**
     * What the server tells about a section beyond its table of contents entry; modified says it
     * changed since it was last saved.
     */
    class Meta {
        var magazineTarget: String? = null
        /** When the section's list of topics to follow was last on screen (ms since 1970), 0 if never. */
        var lastShownFollowDiscoveryTimeMillis = 0L
        var partnerId: String? = null
        var isModified = false

        /** Why the section's items are shown (the reason an item without its own falls back to). */
        var reason: flipboard.model.Note? = null


        /** Feeds made on the fly (a search, a domain) have no options. */
        var dynamicFeed = false
        /** The profile of the section's author. */
        var profileSectionLink: FeedSectionLink? = null
        var authorDisplayName: String? = null
        var magazineContributorsCanInviteOthers = false
        var rootItem: FeedItem? = null
        /** For a board: the remote id of its root topic. */
        var rootTopic: String? = null
        /** What the server tells the ad code about this feed. */
        var adHints: AdHints? = null

        /** The masthead logos for a light and a dark toolbar, and the avatar of a light masthead. */
        var mastheadLogoLight: Image? = null
        var mastheadLogoDark: Image? = null
        var mastHeadAvatarLight: Image? = null

        // Taken from the section meta item of each fetch (FeedRefresher).
        var numbered = false
        var textColor: String? = null
        var topicImage: Image? = null
        var contentService: String? = null
        var campaignTarget: String? = null
        var authorUsername: String? = null
        var authorImage: Image? = null
        var authorDescription: String? = null
        var verifiedType: String? = null
        var magazineVisibility: MagazineVisibility? = null
        var magazineBellNotificationsEnabled = false
        var canAddToFlipboard = false
        var canShare = false
        var member = false
        var joinTarget: String? = null
        var reasonSimple: String? = null
        var sponsoredAuthor = false
        var sourceURL: String? = null
        var videoIcon = false
        /** The text to show when the feed has no items. */
        var noItemsText: String? = null
        /** For a briefing section: the briefing category it was made from, and that category's image. */
        var briefingCategoryId: String? = null
        var briefingSectionImageUrl: String? = null
    }

    /** For a board section: the id of the board, as its table of contents entry gives it. */
    val boardId: String?
        get() = tocSection.boardId

    /**
     * A section that lives only on this device has no server feed, so it cannot be added to home.
     */
    fun isFavoriteDisabled(): Boolean = isLocalOnly

    // Members the item overflow menu and the board actions use.
    /** A community group: a magazine its members post to. */
    fun isGroup(): Boolean = feedType == "group"

    /** The feed of a community group. */
    val isCommunity: Boolean get() = isGroup()

    /** "Show less" of a topic can be tuned for topic and board feeds. */
    fun isTopicTuningAvailable(): Boolean = isTopic || isBoard

    /** The section was promoted by an ad (see adId). */
    fun isSponsored(): Boolean = adId != 0

    /** A section only on this device has no link to share. */
    val isShareable: Boolean
        get() = !isLocalOnly

    /** A feed the user built (a custom feed). */
    fun isCustomFeed(): Boolean = feedType == "customFeed"

    /** The item pinned to the top of this magazine, or null. */
    val pinnedItemId: String?
        get() = pinnedItem

    private var pinnedItem: String? = null

    fun setPinnedItemId(itemId: String?) {
        pinnedItem = itemId
        events.post(Event.ItemsChanged)
    }

    fun clearPinnedItem() = setPinnedItemId(null)

    /** Whether the item [itemId] is the pinned one, on each change of the section's items while [view] is attached. */
    fun observeItemPinned(view: View, itemId: String?): Observable<Boolean> =
        events.events().filter { it === Event.ItemsChanged }.map { itemId != null && pinnedItemId == itemId }.bindView(view)

    /** The section's table of contents entry, read for its description and image. */
    val sectionInfo: TocSection
        get() = tocSection

    /** Whether the user follows the section (it is in the table of contents). */
    fun isFollowing(): Boolean = inToc

    /** A board built around a topic: the board's root topic is set. */
    fun isTopicBoard(): Boolean = boardId != null && tocSection.rootTopic != null

    /** A magazine the server keeps filled from the sources it follows. */
    fun isSmartMagazine(): Boolean = feedType == "smartMagazine"

    /** The user the section belongs to (an author's or a magazine owner's id), and that user's name. */
    fun getOwnerUserId(): String? = tocSection.userid

    fun getOwnerName(): String? = meta.authorDisplayName ?: title

    /** A board the user assembled from sources, with no root topic. */
    fun isUserBoard(): Boolean = boardId != null && tocSection.rootTopic == null

    /** A section the user edits (its sources and title): a board the user assembled. */
    fun isEditable(): Boolean = isUserBoard()

    /** Whether the section has options to show: a board's sources, or a magazine's settings. */
    fun hasOptions(): Boolean = boardId != null || meta.magazineTarget != null

    /** The name of the section's author: the profile link's title, else the author shown in meta. */
    val authorName: String?
        get() = meta.profileSectionLink?.title ?: meta.authorDisplayName

    /** The item the section's feed is rooted in (a magazine's own item); its social id carries the commentary. */
    val rootItem: FeedItem?
        get() = meta.rootItem

    /** The section's cover: the image of its entry, else the first loaded item with an image. */
    val coverImage: Image?
        get() = tocSection.image

    val coverItem: FeedItem?
        get() = items.firstOrNull { it.availableImage != null }

    /**
     * The sidebar groups now, then again each time the section is updated or its items change.
     */
    fun observeSidebarGroups(): Observable<List<SidebarGroup>> =
        events.stream
            .filter { it === Event.Updated || it === Event.ItemsChanged || it === Event.EndUpdate }
            .map { sidebarGroups }
            .startWithItem(sidebarGroups)

    /** The first metric of the given type among the sidebar groups, as it changes. */
    fun observeMetric(type: String): Observable<ValueHolder<Metric?>> =
        observeSidebarGroups().map { groups ->
            ValueHolder(groups.asSequence().flatMap { it.metrics.orEmpty().asSequence() }.firstOrNull { it.type == type })
        }

    /** Whether the user hid the section from the contents (see [TocSection.hidden]). */
    val isHidden: Boolean
        get() = tocSection.hidden

    /** A topic's own section, as opposed to a board made under a topic. */
    val isTopicRoot: Boolean
        get() = isTopic

    /** A board made under a topic (its root topic is in meta.rootTopic once known). */
    val isTopicSubsection: Boolean
        get() = isBoard || !boardId.isNullOrEmpty()

    /** The id the home favorites and their opt-outs know the section by: a board's id, else its remote id. */
    val optOutId: String
        get() = boardId?.takeIf { it.isNotEmpty() } ?: remoteId

    override fun toString(): String = "Section($remoteId, $title)"

    /**
     * What happens to a section; posted on its events.
     */
    sealed class Event {
        class Started(val cached: Boolean) : Event()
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

    sealed class BusEvent {
        class Reorder(val section: Section) : BusEvent()
    }

    /**
     * Item filters are plain functions; Java code applies them through matches.
     */
    object ItemFilters {
        @JvmStatic
        fun matches(filter: (Any?) -> Boolean, item: Any?): Boolean = filter(item)
    }

    /** How the user came to follow this section from an invite link: the inviting user, and whether it came from an invite. */
    class InviteInfo {
        var fromUserId: String? = null
        var fromInvite: Boolean = false
    }

    val inviteInfo = InviteInfo()

    /** Whether the user follows the section, that is, has it in the table of contents. */
    val isFollowed: Boolean
        get() = inToc

    // Fetch state (FeedRefresher).
    /** The states a fetch reports to the section's observers through setState. */
    enum class Key { EXCEPTION, END_UPDATE }

    private val stateObservers = com.flipboard.util.`Observable$Proxy`<Section, Key, Any>(this)

    fun addObserver(observer: com.flipboard.util.Observer<Section, Key, Any>) = stateObservers.addObserver(observer)

    fun removeObserver(observer: com.flipboard.util.Observer<Section, Key, Any>) = stateObservers.removeObserver(observer)

    fun setState(key: Key, value: Any) = stateObservers.notifyObservers(key, value)

    /** When the items were last refreshed from the server (ms since 1970), 0 if never. */
    var lastUpdated = 0L

    /** The key of the next page of the feed, as the end of the last page gave it. */
    var nextPageKey: String? = null

    /** The server asked for a refresh, so a load-more would not fit the items held. */
    val isRefreshRequired: Boolean
        get() = needsRefresh

    /** Made on the device (no server feed), so never fetched. */
    var isSynthetic = false

    /** More of the feed can be fetched: the server gave a next page and the end is not reached. */
    fun canLoadMore(): Boolean = !isEndOfFeed && nextPageKey != null

    fun hasReachedEnd(): Boolean = isEndOfFeed

    val isEOF: Boolean
        get() = isEndOfFeed

    /** The first page of the feed has been fetched. */
    val isLoaded: Boolean
        get() = firstPageDone

    fun hasLoadedItems(): Boolean = items.isNotEmpty()

    /** The server asked the user to sign in to the section's service again. */
    var needsRelogin = false

    fun clearRelogin() {
        needsRelogin = false
    }

    /** How to show the section when it has no items, as the server says. */
    var noContentDisplayStyle: String? = null

    /** The message to show in place of items; null for the default one. */
    var emptyMessage: String? = null

    /** Whether the section is of this type: its feed type, or the no-content style the server gave it. */
    fun isSectionType(type: String): Boolean = feedType == type || noContentDisplayStyle == type

    /** Whether the section brought items and the user hid every one (muted their authors or sources). */
    fun isHiddenItemsSection(): Boolean = items.isNotEmpty() && items.all { isItemHidden(it) }

    /** The message the server gave to show in place of items, if any. */
    fun getUserMessage(): String? = emptyMessage ?: meta.noItemsText

    /** Whether the item is not among the items held (compared by id). */
    fun isNewItem(item: FeedItem): Boolean = findItemById(item.id) == null

    /** Keeps a sidebar item of the feed as a sidebar group, replacing the group of the same id. */
    fun addSidebarItem(item: FeedItem) {
        val group = SidebarGroup().apply {
            groupId = item.groupId
            title = item.title
            items = item.items
            metrics = item.metrics
            item.groupRenderHints?.let { renderHints = listOf(it) }
        }
        sidebarGroups = sidebarGroups.filter { it.groupId == null || it.groupId != group.groupId } + group
    }

    /** Drops the items and the paging state, so the next fetch starts the feed afresh. */
    fun reset() {
        items = emptyList()
        nextPageKey = null
        isEndOfFeed = false
        firstPageDone = false
    }

    companion object {
        /** Sections whose refreshed items only kept the head of what they held, to be shown again in order. */
        @JvmField
        val reorderBus = EventBus<BusEvent>()

        /** Changes of a section's standing for the user (joining its community group), heard across screens. */
        @JvmField
        val eventBus = EventBus<FlipStatus>()

        private const val AUTH_PREFIX = "auth/"

        const val COVER_STORIES_REMOTE_ID = "auth/flipboard/coverstories"

        /**
         * The user's home section, the home tab of the notifications (beside its activity and
         * content tabs).
         */
        const val HOME_REMOTE_ID = "auth/flipboard/curator/notifications/tab/home"

        /**
         * The section stored in the current row of the sections table: its descriptor (the
         * TocSection as JSON) or, for rows of older versions, the separate columns; its row id and
         * position. Null when the row names no section.
         */
        @JvmStatic
        fun fromDatabase(row: DatabaseHandler): Section? {
            val tocSection = JsonHelper.fromJson(row.getString("descriptor"), TocSection::class.java)
                ?: TocSection().apply {
                    remoteid = row.getString("remoteId") ?: row.getString("sectionId")
                    title = row.getString("title")
                    service = row.getString("service")
                    imageUrl = row.getString("image")
                }
            if (tocSection.remoteid == null) {
                return null
            }
            return Section(tocSection).apply {
                id = row.getLong("id")
                position = row.getInt("pos")
            }
        }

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

        /** The remote id of the profile section of the Flipboard user with this uid. */
        @JvmStatic
        fun profileSectionId(userId: String?): String = "flipboard/user%2F$userId"

        @JvmStatic
        fun remoteIdForUserId(userId: String?): String = profileSectionId(userId)

        /** The remote id of the profile section of the user with this user name. */
        @JvmStatic
        fun remoteIdForUsername(username: String): String = "flipboard/username%2F$username"

        /** Refreshes that the user asked for and that brought nothing new (the section screen says so). */
        @JvmField
        val updateEventBus = EventBus<SectionUpdateEvent>()
    }

    /** What [Section.eventBus] tells about a section. */
    sealed class FlipStatus(val section: Section) {
        /** The user joined or left the section's community group (meta.member holds the new state). */
        class MembershipChanged(section: Section) : FlipStatus(section)
    }

    // The section screen's members.
    /** A topic space: a topic's feed laid out as one scrolling space, shown that way on any device. */
    val isSpace: Boolean
        get() = feedType == "space"

    /** What [Section.updateEventBus] tells about a refresh of a section. */
    sealed class SectionUpdateEvent(val section: Section) {
        /** The refresh brought the items the section already held: the feed is up to date. */
        class UpToDateEvent(section: Section) : SectionUpdateEvent(section)

        /** The section's own data changed: a refresh ended, or its magazine's contributors came. */
        class SectionUpdate(section: Section) : SectionUpdateEvent(section)
    }

    // The follow button's rules.
    /** A section the user can add to the favorites: a lasting feed, not a local one or one made on the fly. */
    val isFavoritable: Boolean
        get() = !isFavoriteDisabled() && !meta.dynamicFeed

    /** Following an author follows a Flipboard user, which takes an account. */
    val isLoginRequired: Boolean
        get() = isAuthorSection

    /**
     * Unfollowing takes the section out of the table of contents, which must keep more than one
     * section to be synced; cover stories never leave it.
     */
    val isUnfollowBlocked: Boolean
        get() = inToc && !isCoverStories

    /** The ad metric values of a section an ad brought; reported when it is followed or unfollowed. */
    var adMetricValues: flipboard.model.AdMetricValues? = null

    // The home favorites' edit sheet and carousel.
    /** The feed's own settings, as the edit sheet reads them ([Meta.dynamicFeed]). */
    val feedInfo: Meta
        get() = meta

    /** Cover stories stay on the home screen: they cannot be removed or moved. */
    val isProtected: Boolean
        get() = isCoverStories

    val isDefaultSection: Boolean
        get() = isCoverStories

    // The section actions of a home carousel cover (HeroItemView, SectionCoverOverlayView).
    /** The feed's settings under the names the covers read them by ([Meta.dynamicFeed], [Meta.magazineTarget]). */
    val feed: Meta
        get() = meta
    val feedSection: Meta
        get() = meta

    /** The app's own feed (cover stories): its cover shows the app's logo and offers personalizing. */
    val isSpecialSection: Boolean
        get() = isCoverStories
    val isSpecial: Boolean
        get() = isSpecialSection

    /** A feed the user put together (a custom feed): its cover offers personalizing. */
    val isCustomSection: Boolean
        get() = isCustomFeed()
    val isUserCurated: Boolean
        get() = isCustomSection

    /** The results of a search, kept as a feed. */
    val isSearchSection: Boolean
        get() = feedType == "search"

    /** A board the user made: its cover offers the board's edit and delete actions. */
    val isCover: Boolean
        get() = isBoard

    /** A section whose topics can be personalized shows the personalize icon by its title. */
    val hasTitleIcon: Boolean
        get() = isTopicTuningAvailable()

    /** The item that heads the section (its cover). */
    val headerItem: FeedItem?
        get() = coverItem

    /** The user's own boards and magazines can be deleted. */
    val canDelete: Boolean
        get() = isUserBoard() || isOwnedBy(FlipboardManager.instance.currentUser)

    /** Set once the user personalized the board made from a topic. */
    var personalized = false

    // A magazine's contributors.
    /**
     * Whether [user] may invite and remove this magazine's contributors: its owner, or a contributor
     * of a magazine that lets contributors invite others.
     */
    fun isEditableBy(user: SocialService): Boolean = isOwnedBy(user) ||
        meta.magazineTarget.let { it != null && user.isMagazineTarget(it) && meta.magazineContributorsCanInviteOthers }

    /** The contributors the server last listed for this magazine; null until [fetchContributors] got them. */
    var contributors: List<flipboard.model.Commentary>? = null

    /**
     * Asks the server who contributes to this magazine and keeps the answer in [contributors];
     * [onFetched] then runs on the main thread.
     */
    fun fetchContributors(onFetched: (() -> Unit)? = null) {
        FlipboardManager.instance.apiClient.flapNetwork.magazineContributors(remoteId)
            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .subscribe({ response ->
                contributors = response.contributors
                events.post(Event.ContributorsUpdated)
                updateEventBus.post(SectionUpdateEvent.SectionUpdate(this))
                onFetched?.let { FlipboardManager.instance.runOnMainFunction(it) }
            }, { onFetched?.let { FlipboardManager.instance.runOnMainFunction(it) } })
    }

    /**
     * Asks the server to take [contributor] off the magazine [magazineTarget]; on success it leaves
     * [contributors] too. [listener] hears the outcome.
     */
    fun removeContributor(magazineTarget: String, contributor: flipboard.model.Commentary, listener: FlipboardRequestService.ResponseListener<Map<String, Any>>) {
        FlipboardManager.instance.apiClient.flapNetwork.removeContributor(magazineTarget, contributor.userid)
            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .subscribe({ result ->
                contributors = contributors?.filter { it.userid != contributor.userid }
                listener.onSuccess(result)
            }, { error -> listener.onFailure(error.message) })
    }

    // What the section feed list (app.feed.SectionFeedView) and its action bar ask of a section.
    /** The id of the section's feed: its remote id. */
    val feedId: String
        get() = remoteId

    /** How the server lays out this feed (its meta); the feed list reads its no-items text from it. */
    val nglFeedConfig: Meta
        get() = meta

    /** A feed made on the device, with no server feed to refresh. */
    fun isStaticFeed(): Boolean = isSynthetic || isLocalOnly

    fun isPrivate(): Boolean = meta.magazineVisibility == MagazineVisibility.privateMagazine

    val isPublic: Boolean
        get() = !isPrivate()

    fun isTopicFeed(): Boolean = isTopic

    fun isStoryboard(): Boolean = feedType == "storyboard"

    /** The section of the signed-in user's own profile. */
    fun isCurrentUserSection(): Boolean = isProfile && authorUserId != null && authorUserId == FlipboardManager.instance.currentUser.uid

    /** The user whose profile (or magazine) this is. */
    val authorUserId: String?
        get() = tocSection.userid

    fun isAuthorBlocked(): Boolean = FlipboardManager.instance.currentUser.isBlocked(authorUserId)

    /** Made by a user (a profile or a magazine), not by a publisher or the service. */
    fun isUserGenerated(): Boolean = isProfile || isMagazine

    /** Asks the server again for the magazine's contributors. */
    fun updateMagazineInfo() = fetchContributors()

    /** The section was opened from a link outside the app. */
    var fromDeepLink = false

    fun isFromDeepLink(): Boolean = fromDeepLink

    /** The end of the feed is reached: the list closes with its end card. */
    fun showsEndOfFeedCard(): Boolean = isEndOfFeed

    fun isPrefetchEnabled(): Boolean = !isStaticFeed()

    /** The events of the feed as it stands: each item held, then the end of the fetch. */
    fun cachedEvents(): io.reactivex.rxjava3.core.Observable<Event> =
        io.reactivex.rxjava3.core.Observable.fromIterable(items.map<FeedItem, Event> { Event.ItemAdded(false, it) } + Event.FetchEnded(false))

    fun canBeFollowedBy(user: SocialService): Boolean = !isOwnedBy(user) && !isFollowing()

    val isUserMagazine: Boolean
        get() = isMagazine && meta.magazineTarget != null

    val isRemovable: Boolean
        get() = isFollowing() && !isCoverStories
}
