package replacementserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

/**
 * Stands in for the content servers the app talks to over HTTP, which cannot be had here:
 * - the main API (Flap, behind `FlapBaseUrlSettings.baseUrl`): static files (`/v1/static/<name>`, e.g. config.json),
 *   user state (`getState`/`putState`), login/logout, feed updates (`/v1/users/updateFeed/<uid>`, streamed or not),
 *   likes, notification registration, section (topic) search and the people search, the editorial boards, magazine
 *   contributors (list, remove, accept an invite), community groups (join, leave, the user's groups), the account
 *   profile, new magazines, the user's magazines and flips into them, the users' boards (custom feeds: the source
 *   search, create, read, update, filter topics; RSS feeds added by URL), what a page to flip is (`flipus`), the social activity of items (comments with
 *   their replies, likes, flips; posting, removing and reporting comments, blocking users);
 * - the briefing API (Flea, behind `FleaHelper.baseUrl`): OAuth (authorize, token, tokeninfo), the briefing feed,
 *   its locales, push registration;
 * - the Welnetix card API of `BoxerNetwork`: editors' picks locales and feed, topic search, a topic's feed,
 *   recommended topics;
 * - the ad server (Flint, behind `FlintOverrides.baseUrl`): ad queries and metrics. It holds no ads, so every ad query
 *   ends as "no fill" (one ad of type "no-ad"); the main API's ad reports (`flagAd`) and their upload are kept.
 * One HTTP server on 127.0.0.1 (a free port), holding users, topics (sections) and items read from the data folder
 * its caller names (see stubs/server-data/README.md); every answer is computed from that state, and calls that
 * change state (putState, like, login, registration) change it. `${server}` in any string of the data becomes the
 * server's own base URL, so item links and images point back at it.
 */
class ReplacementServer private constructor(dataDir: File) {

    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private var staticDir = File(dataDir, "static")
    private val lock = Any()

    private val users = LinkedHashMap<String, User>()
    private val sections = LinkedHashMap<String, Topic>()
    private val items = ArrayList<Item>()
    private var briefingLocales = JsonArray()
    private var editorsPicksLocales = JsonArray()
    private var defaultBriefingTopics: List<String> = emptyList()
    private val authCodes = HashMap<String, String>()      // code -> udid
    private val tokens = HashMap<String, Token>()           // access token -> token
    private val refreshTokens = HashMap<String, Token>()    // refresh token -> token
    private val fleaUsers = HashMap<String, String>()       // udid -> uid of the Flea account
    private var nextUid = 5000L

    /** "METHOD path" of each request answered, in order (what the app asked for). */
    val requestLog: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    /** Ad queries (their form fields) and metrics the ad server was sent, in order. */
    val adQueries: MutableList<Map<String, List<String>>> = ArrayList()
    val adMetrics: MutableList<Map<String, List<String>>> = ArrayList()

    /** Ad reports (`flagAd`): query id, type and the ad info sent; `uploaded` is the size of the upload to its signed URL. */
    class AdReport(val queryId: String?, val type: String?, val adInfo: String?, var uploaded: Int = 0)
    val adReports: MutableList<AdReport> = ArrayList()

    /** The social activity of each item (by item id): its comments (with their replies), likes and flips. */
    private val activity = HashMap<String, MutableList<JsonObject>>()
    private var nextCommentId = 1

    /** The users' boards (custom feeds), by board id: owner, version, title, description, ranking, sections, filter. */
    private val customBoards = HashMap<String, JsonObject>()
    /** The number of the next board's id (`board-<n>`): ids are not given again, not even a deleted board's. */
    private var nextBoardId = 1

    /** Comment reports (`flagItem` with a comment id): the comment id, its author and the type of report. */
    class CommentFlag(val commentId: String, val authorId: String?, val type: String?)
    val commentFlags: MutableList<CommentFlag> = ArrayList()

    /** Other reports (`flagItem` without a comment id): of an item (id, url), a section (magazine) or a user (`fuid`), and the type. */
    class ItemFlag(val itemId: String?, val url: String?, val sectionId: String?, val userId: String?, val type: String?)
    val itemFlags: MutableList<ItemFlag> = ArrayList()

    /** Push registrations of the briefing API, by uid. */
    val pushRegistrations = HashMap<String, MutableSet<String>>()

    /** The topics each device follows for briefing pushes (`/briefing/subscriptions`), by device id. */
    val briefingSubscriptions = HashMap<String, List<String>>()

    /** The ad identity (ATS) placements by configuration id, the countries of client addresses, envelopes issued (envelope -> identity). */
    private val atsPlacements = HashMap<String, JsonObject>()
    private val atsCountries = HashMap<String, JsonObject>()
    val atsEnvelopes: MutableMap<String, String> = LinkedHashMap()

    /** The flipmag ads held (in their order); impression values issued (-> ad id); what was reported: "<ad id>:<event>", click values. */
    private val flipmagAds = ArrayList<JsonObject>()
    private val flipmagIssued = HashMap<String, String>()
    val flipmagEvents: MutableList<String> = ArrayList()
    val flipmagClicks: MutableList<String> = ArrayList()

    /** Images uploaded (`uploadImage`), by name. */
    private val uploads = HashMap<String, ByteArray>()

    /** The ActivityPub (Mastodon, Pixelfed) instances held, by host. */
    private val activityPubInstances = HashMap<String, JsonObject>()

    /** The issue tracker's projects (id -> key) and users, from `jira.json`, and the issues filed (with their files). */
    private val jiraProjects = LinkedHashMap<String, String>()
    private val jiraUsers = ArrayList<JsonObject>()
    class JiraIssue(val key: String, val fields: JsonObject) { val attachments = LinkedHashMap<String, Int>() }
    val jiraIssues: MutableList<JiraIssue> = java.util.Collections.synchronizedList(ArrayList())

    /** User comms (`edus.json`); by uid: accounts of other services to sign in to, when notifications were last read,
     *  bookmarks and negative preferences ("type:entity"); votes on comments (comment id -> uid -> +1/-1); uploaded
     *  images by URL; the e-mail addresses a confirmation was sent to again. */
    private val userCommsData = ArrayList<JsonObject>()
    private val serviceLogins = HashMap<String, List<JsonObject>>()
    private val notificationsReadAt = HashMap<String, Long>()
    private val userBookmarks = HashMap<String, MutableSet<String>>()
    private val userNegativePreferences = HashMap<String, MutableSet<String>>()
    private val commentVotes = HashMap<String, MutableMap<String, Int>>()
    private val uploadedImages = HashMap<String, ByteArray>()
    val confirmationsSent: MutableList<String> = ArrayList()

    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** "http://127.0.0.1:<port>", with no trailing slash. */
    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        load(dataDir)
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "replacement-server").apply { isDaemon = true } }
        http.createContext("/") { exchange ->
            try {
                handle(Request(exchange))
            } catch (e: Exception) {
                e.printStackTrace()
                respond(exchange, 500, error(e.toString()))
            } finally {
                exchange.close()
            }
        }
    }

    /**
     * Drops all state held and reads it again from the data folder: users, topics, items, locales; tokens, codes,
     * likes and push registrations are forgotten. The port stays.
     */
    fun load(dataDir: File) = synchronized(lock) {
        require(dataDir.isDirectory) { "no data folder at ${dataDir.absolutePath}" }
        staticDir = File(dataDir, "static")
        listOf(users, sections, authCodes, tokens, refreshTokens, fleaUsers, pushRegistrations).forEach { it.clear() }
        items.clear(); adQueries.clear(); adMetrics.clear(); adReports.clear(); activity.clear(); commentFlags.clear(); itemFlags.clear(); customBoards.clear(); nextBoardId = 1
        fun read(name: String): JsonElement? = File(dataDir, name).takeIf { it.isFile }?.let { JsonParser.parseString(it.readText()) }
        read("sections.json")?.asJsonArray?.forEach { e ->
            val t = Topic(e.asJsonObject)
            sections[t.remoteid] = t
        }
        read("items.json")?.asJsonArray?.forEach { items += Item(it.asJsonObject) }
        activityPubInstances.clear(); uploads.clear()
        jiraProjects.clear(); jiraUsers.clear(); jiraIssues.clear()
        read("jira.json")?.asJsonObject?.let { jira ->
            jira.getAsJsonArray("projects")?.forEach { jiraProjects[it.asJsonObject.str("id")!!] = it.asJsonObject.str("key")!! }
            jira.getAsJsonArray("users")?.forEach { jiraUsers += it.asJsonObject }
        }
        read("instances.json")?.asJsonArray?.forEach { e -> e.asJsonObject.let { activityPubInstances[it.str("uri")!!] = it } }
        atsPlacements.clear(); atsCountries.clear(); atsEnvelopes.clear()
        flipmagAds.clear(); flipmagIssued.clear(); flipmagEvents.clear(); flipmagClicks.clear()
        read("flipmag-ads.json")?.asJsonArray?.forEach { flipmagAds += it.asJsonObject }
        read("ats.json")?.asJsonObject?.let { ats ->
            ats.getAsJsonObject("placements")?.entrySet()?.forEach { (id, e) -> atsPlacements[id] = e.asJsonObject }
            ats.getAsJsonObject("geo")?.entrySet()?.forEach { (address, e) -> atsCountries[address] = e.asJsonObject }
        }
        read("users.json")?.asJsonArray?.forEach { e ->
            val o = e.asJsonObject
            val u = User(o.str("uid")!!, o.str("username"), o.str("password"), o.str("name") ?: o.str("username") ?: "",
                    o.get("plus")?.asBoolean ?: false)
            o.getAsJsonArray("briefingTopics")?.forEach { u.briefingTopics += it.asString }
            u.email = o.str("email")
            u.confirmedEmail = o.get("confirmedEmail")?.asBoolean ?: false
            u.image = o.str("image")
            o.getAsJsonArray("bellSubscriptions")?.forEach { u.bellSubscriptions += it.asString }
            o.getAsJsonArray("blocked")?.forEach { u.blocked += it.asString }
            o.getAsJsonArray("followers")?.forEach { u.followers += it.asString }
            u.stateData = o.getAsJsonObject("state")
            o.getAsJsonArray("services")?.forEach { sv -> sv.asJsonObject.let { u.services[it.str("service")!!] = it } }
            o.getAsJsonArray("favorites")?.forEach { u.favorites += it.asString }
            users[u.uid] = u
        }
        read("social.json")?.asJsonObject?.entrySet()?.forEach { (id, list) ->
            activity[id] = list.asJsonArray.map { it.asJsonObject }.toMutableList()
        }
        val locales = read("locales.json")?.asJsonObject
        briefingLocales = locales?.getAsJsonArray("briefing") ?: JsonArray()
        editorsPicksLocales = locales?.getAsJsonArray("editorsPicks") ?: JsonArray()
        defaultBriefingTopics = locales?.getAsJsonArray("defaultBriefingTopics")?.map { it.asString } ?: emptyList()
        userCommsData.clear(); serviceLogins.clear(); notificationsReadAt.clear(); userBookmarks.clear()
        userNegativePreferences.clear(); commentVotes.clear(); uploadedImages.clear(); confirmationsSent.clear()
        read("edus.json")?.asJsonArray?.forEach { userCommsData += it.asJsonObject }
        read("users.json")?.asJsonArray?.forEach { e ->
            val o = e.asJsonObject
            o.getAsJsonArray("serviceLogins")?.let { list -> serviceLogins[o.str("uid")!!] = list.map { it.asJsonObject } }
            o.get("notificationsReadAt")?.let { notificationsReadAt[o.str("uid")!!] = it.asLong }
            o.getAsJsonArray("groups")?.forEach { user(o.str("uid")!!).groups += it.asString }
        }
    }

    fun stop() = http.stop(0)

    // --- state read by job tests (what the server holds after the app's calls)

    /** The briefing topic ids (category ids) the user follows, as the server holds them. */
    fun briefingTopicsOf(uid: String): List<String> = synchronized(lock) { user(uid).briefingTopics.toList() }

    /** The remote ids of the user's sections (their table of contents), as last put by the app. */
    fun tocOf(uid: String): List<String> = synchronized(lock) { user(uid).tocSections().mapNotNull { it.asJsonObject.str("remoteid") } }

    /** The uids of a magazine's contributors (by its remote id). */
    fun contributorsOf(remoteid: String): List<String> = synchronized(lock) { sections[remoteid]?.contributors?.toList() ?: emptyList() }

    /** The comments an item holds (replies after their comment): "author: text". */
    fun commentsOf(itemId: String): List<String> = synchronized(lock) {
        activity[itemId].orEmpty().filter { it.str("type") == "comment" }
                .flatMap { c -> listOf(c) + (c.getAsJsonArray("referredByItems")?.map { it.asJsonObject } ?: emptyList()) }
                .map { "${it.str("authorDisplayName")}: ${it.str("text")}" }
    }

    fun isLiked(uid: String, itemId: String): Boolean = synchronized(lock) { itemId in user(uid).liked }

    /** The remote ids of the magazines the user made here. */
    fun magazinesOf(uid: String): List<String> = synchronized(lock) { sections.values.filter { it.json.str("owner") == uid }.map { it.remoteid } }

    /** The magazine targets of the community groups the user joined. */
    fun groupsOf(uid: String): List<String> = synchronized(lock) { user(uid).groups.toList() }

    /** The remote ids of the user's home favorites, in their order. */
    fun favoritesOf(uid: String): List<String> = synchronized(lock) { user(uid).favorites.toList() }

    // --- the model held

    private class Topic(val json: JsonObject) {
        val remoteid: String = json.str("remoteid")!!
        val categoryId: String? = json.str("categoryId")
        val title: String = json.str("title") ?: remoteid
        /** For a magazine: its target id and the uids of its contributors. */
        val magazineTarget: String? = json.str("magazineTarget")
        val contributors: MutableList<String> = json.getAsJsonArray("contributors")?.map { it.asString }?.toMutableList() ?: ArrayList()
        /** For a magazine: the uid of its owner. */
        val owner: String? = json.str("owner")
    }

    private class Item(val json: JsonObject) {
        val id: String = json.str("id")!!
        val sectionId: String = json.str("section")!!
        val editorsPick: Boolean = json.get("editorsPick")?.asBoolean ?: false
        val likes: Int = json.get("likes")?.asInt ?: 0
    }

    private inner class User(val uid: String, val username: String?, var password: String?, val name: String, val plus: Boolean) {
        val briefingTopics = ArrayList<String>()
        val liked = HashSet<String>()
        var revision = 1
        var stateData: JsonObject? = null
        /** The community groups (magazine targets) the user joined; the profile the user last saved. */
        val groups = LinkedHashSet<String>()
        var realName: String? = null
        var description: String? = null
        /** The e-mail address of the account, and the uids of the users it blocked. */
        var email: String? = null
        var confirmedEmail = false
        /** The profile image (URL) and the magazines whose notifications (the bell) the user subscribed to (remote ids). */
        var image: String? = null
        val bellSubscriptions = LinkedHashSet<String>()
        val blocked = LinkedHashSet<String>()
        /** The other services (social networks) the user connected, by service id, each with its lists (`sections`). */
        val services = LinkedHashMap<String, JsonObject>()
        val followers = LinkedHashSet<String>()
        /** The home favorites (remote ids, in order), the sections taken off them, and the list's version. */
        val favorites = ArrayList<String>()
        val favoriteOptOuts = LinkedHashSet<String>()
        var favoritesVersion = 1

        /** The table of contents: as the app last put it, else the briefing sections of the user's topics. */
        fun tocSections(): JsonArray = stateData?.getAsJsonArray("tocSections") ?: JsonArray().also { toc ->
            briefingTopics.mapNotNull { topicForCategory(it) }.forEach { t ->
                toc.add(JsonObject().apply {
                    addProperty("remoteid", t.remoteid)
                    addProperty("title", t.title)
                    addProperty("feedType", t.json.str("feedType") ?: "topic")
                    addProperty("service", "flipboard")
                    addProperty("tag", "briefing")
                })
            }
        }
    }

    private class Token(val uid: String, val access: String, val refresh: String, val expiresIn: Long)

    private fun user(uid: String): User = users.getOrPut(uid) {
        // An id the server does not hold yet is a new device account, following the default topics.
        User(uid, null, null, "", false).also { it.briefingTopics += defaultBriefingTopics }
    }

    private fun topicForCategory(categoryId: String): Topic? =
            sections.values.firstOrNull { it.categoryId == categoryId } ?: sections[categoryId]

    private fun itemsOf(sectionId: String): List<Item> = items.filter { it.sectionId == sectionId }

    // --- HTTP

    private inner class Request(val exchange: HttpExchange) {
        val method: String = exchange.requestMethod
        val path: String = exchange.requestURI.rawPath
        val query: Map<String, List<String>> = parseForm(exchange.requestURI.rawQuery)
        val body: ByteArray = exchange.requestBody.readBytes().let { decode(it, exchange.requestHeaders.getFirst("Content-Encoding")) }
        val form: Map<String, List<String>> by lazy { parseForm(String(body, Charsets.UTF_8)) }
        val segments: List<String> = path.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }

        fun q(name: String): String? = query[name]?.firstOrNull() ?: form[name]?.firstOrNull()
        fun qs(name: String): List<String> = query[name] ?: emptyList()
        /** The user a main-API call is for: its `userid` parameter, else the `{uid}` path segment. */
        val uid: String get() = q("userid")?.takeIf { it.isNotEmpty() } ?: segments.last()
    }

    private fun decode(body: ByteArray, encoding: String?): ByteArray {
        if (body.size >= 2 && body[0] == 0x1f.toByte() && body[1] == 0x8b.toByte()) {
            return GZIPInputStream(ByteArrayInputStream(body)).readBytes()
        }
        if (encoding == "deflate") {
            return try { InflaterInputStream(ByteArrayInputStream(body)).readBytes() } catch (e: Exception) { body }
        }
        return body
    }

    private fun parseForm(raw: String?): Map<String, List<String>> {
        if (raw.isNullOrEmpty()) return emptyMap()
        val out = LinkedHashMap<String, MutableList<String>>()
        raw.split('&').filter { it.isNotEmpty() }.forEach { pair ->
            val i = pair.indexOf('=')
            val k = URLDecoder.decode(if (i < 0) pair else pair.substring(0, i), "UTF-8")
            val v = if (i < 0) "" else URLDecoder.decode(pair.substring(i + 1), "UTF-8")
            out.getOrPut(k) { ArrayList() } += v
        }
        return out
    }

    private fun handle(r: Request) {
        val s = r.segments
        val p = r.path
        requestLog += "${r.method} $p"
        // The page at the URL is read before the state is locked: it may be one of this server's own pages.
        val page = if (p.startsWith("/v1/flipboard/findOrAddRssFeed/") || p.startsWith("/v1/content/flipus")) readPage(r.q("url")) else null
        synchronized(lock) {
            when {
                // main API (Flap)
                p == "/v1/static/editorialBoards.json" && !File(staticDir, "editorialBoards.json").isFile ->
                    json(r, JsonObject().apply { add("boards", topicInfos(sections.values.filter { it.json.get("recommended")?.asBoolean == true })) })
                p.startsWith("/v1/static/") -> static(r, s.drop(2).joinToString("/"))
                p.startsWith("/v1/social/sectionSearch/") -> sectionSearch(r)
                p.startsWith("/v1/flipboard/findOrAddRssFeed/") -> json(r, findOrAddRssFeed(r.q("url").orEmpty(), page))
                p.startsWith("/v1/content/flipus") -> json(r, pageInfo(r.q("url").orEmpty(), page))
                p.startsWith("/v1/flipboard/createBoard/") -> json(r, saveBoard(r, null))
                p.startsWith("/v1/flipboard/updateBoard/") -> json(r, saveBoard(r, r.q("boardId")))
                p.startsWith("/v1/flipboard/boards/") -> json(r, boardList(r.q("boardIds")?.split(',')?.mapNotNull { customBoards[it] ?: boardOf(it) } ?: customBoards.values.filter { it.str("owner") == r.uid }))
                p.startsWith("/v1/users/boardFilter/") -> json(r, boardFilterTopics(r.qs("sections")))
                p.startsWith("/v1/users/updateFeed/") -> updateFeed(r)
                p.startsWith("/v1/flipboard/recommendBoards/") -> json(r, ok().apply { add("editorialResults", topicInfos(sections.values.filter { it.json.str("feedType") == "topic" })) })
                p.startsWith("/v1/social/getState/") -> json(r, userState(user(r.uid), r.q("revision")?.toIntOrNull()))
                p.startsWith("/v1/social/putState/") -> json(r, putState(r))
                p.startsWith("/v1/flipboard/login/") -> json(r, login(r))
                p.startsWith("/v1/flipboard/logout/") -> json(r, ok())
                p.startsWith("/v1/flipboard/connect/") -> json(r, connect(r))
                p.startsWith("/v1/social/comments/") -> json(r, socialActivity(r, commentsOnly = true))
                p.startsWith("/v1/social/activity/") -> json(r, socialActivity(r, commentsOnly = false))
                p.startsWith("/v1/social/commentary/") -> json(r, socialActivity(r, commentsOnly = false))
                p.startsWith("/v1/social/reply/") -> json(r, reply(r))
                p.startsWith("/v1/social/replyRemove/") -> json(r, removeReply(r))
                p.startsWith("/v1/social/flagItem/") -> json(r, flag(r))
                p.startsWith("/v1/social/block/") -> json(r, block(r))
                p.startsWith("/v1/packages/listPackages/") -> json(r, ok().apply { add("packages", topicInfos(sections.values.filter { it.owner == r.uid && it.json.str("feedType") == "storyboard" })) })
                p.startsWith("/v1/curator/magazines/") -> json(r, magazineList(sections.values.filter { it.owner == (r.q("ownerid") ?: r.uid) && it.magazineTarget != null && it.json.str("feedType") != "storyboard" }))
                p.startsWith("/v1/curator/contributorMagazines/") ->
                    (r.q("contributorid") ?: r.uid).let { uid -> json(r, magazineList(sections.values.filter { it.magazineTarget != null && it.owner != uid && uid in it.contributors })) }
                p.startsWith("/v1/social/shareWithComment") -> json(r, flip(r))
                p.startsWith("/v1/social/destroy/") -> json(r, removeFromMagazine(r))
                p.startsWith("/v1/curator/editMagazine/") -> json(r, editMagazine(r))
                p.startsWith("/v1/social/like/") -> json(r, like(r, true))
                p.startsWith("/v1/social/unlike/") -> json(r, like(r, false))
                p.startsWith("/v1/curator/magazineContributors/") -> json(r, contributors(r.q("sectionid")))
                p.startsWith("/v1/curator/removeContributor/") -> json(r, removeContributor(r))
                p.startsWith("/v1/curator/acceptContributorInvite/") -> json(r, acceptInvite(r))
                p.startsWith("/v1/social/shortenSection/") -> json(r, shortenSection(r))
                p.startsWith("/v1/curator/galleNex/") -> json(r, createMagazine(r))
                p.startsWith("/v1/curator/moveMagazineAfterMagazine/") -> json(r, moveMagazine(r.q("moveId"), r.q("anchorId")))
                p.startsWith("/v1/community/join/") -> json(r, community(r, join = true))
                p.startsWith("/v1/community/unjoin/") -> json(r, community(r, join = false))
                p.startsWith("/v1/community/member/") -> json(r, communities(user(r.q("ownerid") ?: r.uid)))
                p.startsWith("/v1/flipboard/updateAccountProfile/") -> json(r, updateProfile(r))
                p.startsWith("/v1/flipboard/changePassword/") -> json(r, changePassword(r))
                p.startsWith("/v1/flipboard/updateAccount/") -> json(r, updateAccount(r))
                p.startsWith("/v1/flipboard/userInfo/") -> json(r, userInfo(user(r.uid)))
                p.startsWith("/v1/flipboard/removeService/") -> json(r, ok().also { user(r.uid).services.remove(r.q("service")) })
                p.startsWith("/v1/social/sectionList/") -> json(r, sectionList(user(r.uid), r.q("pageKey")))
                p.startsWith("/v1/social/blocks/") -> json(r, blocks(user(r.uid)))
                p.startsWith("/v1/social/followers/") -> json(r, followers(user(r.q("serviceUserid") ?: r.uid)))
                p.startsWith("/v1/userstate/getCarouselFavorites/") -> json(r, favorites(user(r.uid)))
                p.startsWith("/v1/userstate/addCarouselFavorites/") -> json(r, addFavorites(r))
                p.startsWith("/v1/userstate/removeCarouselFavorites/") -> json(r, changeFavorites(r) { u -> u.favorites.removeAll(r.form["sections"].orEmpty().map(::favoriteId).toSet()) })
                p.startsWith("/v1/userstate/moveCarouselFavorite/") -> json(r, changeFavorites(r) { u -> moveFavorite(u, r.q("fromIndex")?.toIntOrNull(), r.q("toIndex")?.toIntOrNull()) })
                p.startsWith("/v1/userstate/optoutCarouselFavorite/") -> json(r, changeFavorites(r) { u ->
                    r.form["addSections"].orEmpty().map(::favoriteId).forEach { u.favorites -= it; u.favoriteOptOuts += it }
                    r.form["removeSections"].orEmpty().map(::favoriteId).forEach { u.favoriteOptOuts -= it }
                    true
                })
                p.startsWith("/v1/social/getMyThanksLists/") -> json(r, ok().apply { add("items", thanksLists(r.q("pageKey"))) })
                p.startsWith("/v1/social/unblock/") -> json(r, unblock(r))
                p.startsWith("/v1/bellnotifications/subscriptions/") -> json(r, bellSubscriptions(user(r.uid)))
                p.startsWith("/v1/bellnotifications/status/") -> json(r, setBell(r))
                p.startsWith("/v1/flipboard/uploadImage/") -> json(r, uploadImage(r))
                p.startsWith("/v1/social/registerNotification/") || p.startsWith("/v1/social/unregisterNotification/") ->
                    json(r, ok().apply { addProperty("code", 200) })
                // main API (Flap): user comms, unfollows, unread notifications, deleting magazines and boards, related
                // sections, service sign-in, image upload, bookmarks, "less like this", comment votes, group members
                p.startsWith("/v1/users/edu") -> json(r, userComms(r.query["edu_id"].orEmpty()))
                p.startsWith("/v1/social/unfollow/") -> json(r, unfollow(r))
                p.startsWith("/v1/social/unreadCount/") -> json(r, unreadCount(user(r.uid)))
                p.startsWith("/v1/curator/destroyMagazine/") -> json(r, destroyMagazine(r))
                p.startsWith("/v1/flipboard/deleteBoards/") -> json(r, deleteBoards(r))
                p.startsWith("/v1/flipboard/customizeBoard/") -> json(r, ok().apply { add("groups", relatedGroups(r.q("topicId"), "subsections") { it.json.str("feedType") == "topic" }) })
                p.startsWith("/v1/flipboard/sectionContentGuide/") -> json(r, ok().apply { add("groups", relatedGroups(r.q("section"), "sections") { true }) })
                p.startsWith("/v1/flipboard/resendLastEmailConfirmation/") -> json(r, resendConfirmation(user(r.uid)))
                p.startsWith("/v1/users/xauthLogin/") -> json(r, serviceLogin(r))
                p.startsWith("/v1/social/reserveURL/") -> json(r, ok().apply { addProperty("result", "$baseUrl/uploaded/" + UUID.randomUUID()) })
                p.startsWith("/v1/social/imageURL/") -> json(r, uploadReservedImage(r))
                p.startsWith("/uploaded/") -> uploadedImages["$baseUrl$p"]?.let { respond(r.exchange, 200, "image/jpeg", it) }
                        ?: respond(r.exchange, 404, error("no such image"))
                p.startsWith("/v1/social/bookmark/") -> json(r, bookmark(r, r.method == "POST"))
                p.startsWith("/v1/flipboard/negativePreferences/") -> json(r, negativePreference(r))
                p.startsWith("/v1/social/vote/") -> json(r, vote(r))
                p.startsWith("/v1/community/members/") -> json(r, groupMembers(r))
                // briefing API (Flea)
                p == "/oauth/authorize" -> authorize(r)
                p == "/oauth/token" -> token(r)
                p == "/oauth/tokeninfo" -> tokenInfo(r)
                p == "/briefing/feed" -> withToken(r) { if (r.q("schema") == "briefingPlus") briefingFeed(r) else olderBriefingFeed(r) }
                p == "/briefing/topics" -> withToken(r) { briefingTopics() }
                p == "/briefing/subscriptions" -> withToken(r) {
                    val device = r.form["device"]?.firstOrNull()
                    if (device == null) error("no device") else { briefingSubscriptions[device] = r.form["topic"].orEmpty(); ok() }
                }
                p == "/briefing/publisher" -> withToken(r) { publisherItems(r.q("feed") ?: "") }
                p == "/briefing/locales" -> withToken(r) { JsonObject().apply { add("locales", briefingLocales) } }
                p == "/notification/registration" -> withToken(r) { token -> registration(r, token) }
                // Welnetix card API (BoxerNetwork)
                p == "/welnetix/config/v1/welnetix-editors-picks-locales.json" -> json(r, JsonObject().apply { add("enabled", editorsPicksLocales) })
                p == "/bixby/content/v1/editorsPicks" -> json(r, stream(items.filter { it.editorsPick }, 10))
                p == "/welnetix/search/v1/topic" -> json(r, search(r.q("q") ?: ""))
                p == "/welnetix/content/v1/feed" -> json(r, cardFeed(r.q("id") ?: "", r.q("limit")?.toIntOrNull() ?: 10))
                p == "/welnetix/config/v1/recommended" -> json(r, recommended())
                // ad server (Flint) and ad reports
                p == "/query" -> { adQueries += r.query + r.form; json(r, ok().apply { add("ads", JsonArray().apply { add(noAd(r)) }) }) }
                p == "/metric" -> { adMetrics += r.query + r.form; json(r, ok().apply { add("ads", JsonArray()) }) }
                p == "/ads/content/v1/url" -> json(r, stream(emptyList(), 0))
                p.startsWith("/v1/social/flagAd/") -> json(r, reportAd(r))
                p.startsWith("/upload/") -> uploadAdReport(r, s.last())
                // flipmag ads of the developer library
                p == "/v1/flipmag/query" -> { flipmagReport(r); json(r, flipmagAd(r)) }
                p == "/v1/flipmag/impression" -> { flipmagReport(r); json(r, ok()) }
                p == "/v1/flipmag/click" -> { r.q("click_value")?.let { flipmagClicks += it }; json(r, ok()) }
                p == "/v1/flipmag/event" -> json(r, ok())
                p == "/v1/flipmag/content" -> flipmagContent(r)
                p == "/v1/flipmag/magazine" -> flipmagMagazine(r)
                // ad identity (ATS): geolocation, placement configuration, envelopes
                p == "/ats/geo" -> atsCountries[r.exchange.remoteAddress.address.hostAddress]?.let { json(r, it) }
                        ?: json(r, error("unknown address"), 404)
                p == "/ats/api/envelope" -> atsEnvelope(r)
                p == "/ats/api/envelope/refresh" -> atsRefresh(r)
                p.startsWith("/ats/") && s.size == 3 && s[2] == "config" -> atsPlacements[s[1]]?.let { json(r, it) }
                        ?: json(r, error("no such placement: ${s[1]}"), 404)
                // issue tracker (JiraClient, behind the setting pref_key_jira_base_url_override)
                p == "/jira/rest/api/2/user/search" -> respond(r.exchange, 200, JsonArray().apply {
                    val query = r.q("query")?.lowercase() ?: ""
                    jiraUsers.filter { query.isNotBlank() && it.str("displayName")?.lowercase()?.contains(query) == true }.forEach { add(it) }
                })
                p == "/jira/rest/api/2/issue" && r.method == "POST" -> createJiraIssue(r)
                p.startsWith("/jira/rest/api/2/issue/") && p.endsWith("/attachments") -> addJiraAttachments(r, s[5])
                // images the data links to
                p.startsWith("/activitypub/") && p.endsWith("/api/v1/instance") -> activityPubInstance(r, if (s.size == 5) s[1] else "")
                p.startsWith("/v1/social/verifyMastodonHost/") -> json(r, verifyMastodonHost(r))
                p.startsWith("/image/") -> image(r, s.last())
                p.startsWith("/article/") -> article(r, s.last())
                else -> respond(r.exchange, 404, error("no such endpoint: ${r.method} $p"))
            }
        }
    }

    /** The magazines whose notifications (the bell) the user subscribed to, as magazines. */
    private fun bellSubscriptions(u: User) = ok().apply {
        add("items", JsonArray().apply {
            u.bellSubscriptions.mapNotNull { sections[it] }.forEach { t ->
                add(JsonObject().apply {
                    addProperty("title", t.title)
                    addProperty("remoteId", t.remoteid)
                    addProperty("service", t.json.str("service") ?: "flipboard")
                    addProperty("magazineTarget", t.magazineTarget)
                    addProperty("description", t.json.str("description") ?: "")
                    addProperty("imageURL", t.json.str("image"))
                    addProperty("visibility", t.json.str("magazineVisibility") ?: "public")
                    addProperty("authorId", t.owner ?: "")
                })
            }
        })
    }

    /** Turns the bell of the magazines named (`rawSections`, comma-separated) on (POST) or off (DELETE). */
    private fun setBell(r: Request): JsonObject {
        val u = user(r.uid)
        val ids = r.q("rawSections").orEmpty().split(',').filter { it.isNotEmpty() }
        if (ids.isEmpty() || ids.any { sections[it]?.magazineTarget == null }) return error("no such magazine")
        if (r.method == "DELETE") u.bellSubscriptions -= ids.toSet() else u.bellSubscriptions += ids
        return ok()
    }

    /** Keeps an uploaded image (the request body) and answers its URL on this server. */
    private fun uploadImage(r: Request): JsonObject {
        if (r.body.isEmpty()) return error("no image")
        val name = "upload-${uploads.size + 1}.${if (r.q("type") == "Avatar") "avatar" else "image"}"
        uploads[name] = r.body
        return ok().apply { addProperty("result", "$baseUrl/image/$name") }
    }

    /** The ad server's answer when it has no ad to give: a "no-ad" ad, with its impression value. */
    private fun noAd(r: Request) = JsonObject().apply {
        addProperty("ad_type", "no-ad")
        addProperty("impression_value", UUID.randomUUID().toString())
        add("impression_tracking_urls", JsonArray())
        r.q("feed_id")?.let { addProperty("sectionId", it) }
    }

    /** The section lists of a kind: "local" is the local TV stations held (with a proximityRank), nearest first. */
    private fun thanksLists(kind: String?): JsonArray = JsonArray().apply {
        sections.values.filter { kind == "local" && it.json.has("proximityRank") }.sortedBy { it.json.get("proximityRank").asInt }.forEach { t ->
            add(JsonObject().apply {
                addProperty("remoteid", t.remoteid)
                addProperty("title", t.title)
                addProperty("service", t.json.str("service") ?: "flipboard")
                addProperty("feedType", t.json.str("feedType"))
                add("proximityRank", t.json.get("proximityRank"))
            })
        }
    }

    private fun ok() = JsonObject().apply {
        addProperty("success", true)
        addProperty("time", System.currentTimeMillis() / 1000)
    }

    private fun error(message: String, code: Int = 0) = JsonObject().apply {
        addProperty("success", false)
        addProperty("errormessage", message)
        addProperty("errorcode", code)
    }

    private fun json(r: Request, body: JsonElement, status: Int = 200) = respond(r.exchange, status, body)

    private fun respond(exchange: HttpExchange, status: Int, body: JsonElement) =
            respond(exchange, status, "application/json", withServer(gson.toJson(body)).toByteArray())

    private fun respond(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray, headers: Map<String, String> = emptyMap()) {
        exchange.responseHeaders.add("Content-Type", type)
        // The app takes a static file only from a reply that carries this header (else a captive portal answered).
        exchange.responseHeaders.add("X-Flipboard-Server", "replacement")
        headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        if (status == 304 || status == 302) {
            exchange.sendResponseHeaders(status, -1)
            return
        }
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun withServer(text: String) = text.replace("\${server}", baseUrl)

    // --- main API

    /** A file of the data folder's static/, with an ETag; a matching If-None-Match gets 304. */
    private fun static(r: Request, name: String) {
        // The content guide comes in the language asked for (`locale_cg`) where the data holds one.
        val file = (r.q("locale_cg")?.takeIf { name == "contentGuide.json" }?.let { File(staticDir, "contentGuide-$it.json") }?.takeIf { it.isFile }
                ?: File(staticDir, name)).canonicalFile
        if (!file.path.startsWith(staticDir.canonicalPath) || !file.isFile) {
            // Art the data does not hold (e.g. a category's cover image) is a placeholder.
            if (name.endsWith(".png") || name.endsWith(".jpg")) image(r, name) else respond(r.exchange, 404, error("no static file $name"))
            return
        }
        val bytes = if (name.endsWith(".json")) withServer(file.readText()).toByteArray() else file.readBytes()
        val etag = "\"" + MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) } + "\""
        if (r.exchange.requestHeaders.getFirst("If-None-Match") == etag) {
            respond(r.exchange, 304, "application/json", ByteArray(0), mapOf("ETag" to etag))
        } else {
            respond(r.exchange, 200, "application/json", bytes, mapOf("ETag" to etag))
        }
    }

    private fun userState(u: User, revision: Int?): JsonObject = ok().apply {
        addProperty("userid", u.uid.toLongOrNull() ?: 0)
        addProperty("revision", u.revision)
        add("state", JsonObject().apply {
            addProperty("revision", u.revision)
            if (revision != null && revision == u.revision) {
                addProperty("unmodified", true)
            } else {
                add("data", (u.stateData?.deepCopy() ?: JsonObject()).apply { add("tocSections", u.tocSections()) })
            }
        })
    }

    /** Stores the state data the app sends ("data=<json>", gzip-compressed); the briefing topics follow its briefing sections. */
    private fun putState(r: Request): JsonObject {
        val u = user(r.uid)
        val data = r.form["data"]?.firstOrNull() ?: return error("no state data")
        val state = JsonParser.parseString(data).asJsonObject
        u.stateData = state
        val briefing = state.getAsJsonArray("tocSections")
                ?.map { it.asJsonObject }
                ?.filter { it.str("tag") == "briefing" }
                ?.mapNotNull { sec -> sections[sec.str("remoteid")]?.categoryId }
        if (briefing != null && briefing.isNotEmpty()) {
            u.briefingTopics.clear()
            u.briefingTopics += briefing
        }
        u.revision++
        return ok().apply {
            addProperty("userid", u.uid.toLongOrNull() ?: 0)
            addProperty("revision", u.revision)
        }
    }

    private fun login(r: Request): JsonObject {
        val name = r.q("username")
        val u = users.values.firstOrNull { it.username != null && (it.username == name) }
        if (u == null || u.password != r.q("password")) {
            return error("The username or password you entered is incorrect.", 1101)
        }
        return signedIn(u)
    }

    /** What a sign-in or a sign-up answers: the account, its services and its state. */
    private fun signedIn(u: User) = ok().apply {
        addProperty("userid", u.uid.toLong())
        add("myServices", userInfo(u).get("myServices"))
        add("state", userState(u, null).getAsJsonObject("state"))
    }

    /** Sign-up: a new account with `email` (its username too), `password` and `realName`; answers as [login] does. */
    private fun connect(r: Request): JsonObject {
        val email = r.q("email")?.trim()
        val password = r.q("password")
        if (email.isNullOrEmpty() || password.isNullOrEmpty()) return error("Enter an email and a password.", 1100)
        if (users.values.any { it.username == email || it.email == email }) return error("An account with this email already exists.", 1102)
        val u = User((nextUid++).toString(), email, password, r.q("realName") ?: email, false)
        u.email = email
        users[u.uid] = u
        return signedIn(u)
    }

    private fun like(r: Request, like: Boolean): JsonObject {
        val u = user(r.uid)
        val id = r.q("oid") ?: return error("no item")
        val item = items.firstOrNull { it.id == id || it.json.str("socialId") == id } ?: return error("no such item: $id").apply { addProperty("code", 404) }
        val changed = if (like) u.liked.add(item.id) else u.liked.remove(item.id)
        // A like is kept in the item's activity, where the commentary counts it.
        if (changed && like) activity.getOrPut(item.id) { ArrayList() }.add(JsonObject().apply { addProperty("type", "like"); addProperty("userid", u.uid) })
        if (changed && !like) activity[item.id]?.removeIf { it.str("type") == "like" && it.str("userid") == u.uid }
        return ok().apply {
            addProperty("code", 200)
            add("result", JsonObject().apply {
                addProperty("id", item.id)
                addProperty("isLiked", like)
                addProperty("likes", likeCount(item.id))
            })
        }
    }

    /** Magazines, as the curator API lists them. */
    private fun magazineList(magazines: List<Topic>) = ok().apply {
        add("magazines", JsonArray().apply {
            magazines.forEach { t ->
                add(JsonObject().apply {
                    addProperty("remoteid", t.remoteid)
                    addProperty("magazineTarget", t.magazineTarget)
                    addProperty("title", t.title)
                    addProperty("description", t.json.str("description") ?: "")
                    addProperty("service", "flipboard")
                    addProperty("feedType", "magazine")
                    addProperty("imageURL", t.json.str("image")?.let { withServer(it) })
                    addProperty("magazineVisibility", t.json.str("magazineVisibility") ?: "public")
                    add("author", JsonObject().apply {
                        addProperty("userid", t.owner)
                        addProperty("authorDisplayName", t.owner?.let { users[it]?.name })
                    })
                })
            }
        })
    }

    /** Takes the item (by id, or else by its url) out of the magazine of target, for its owner or a contributor. */
    private fun removeFromMagazine(r: Request): JsonObject {
        val u = user(r.uid)
        val magazine = magazine(r.q("target")) ?: return error("no such magazine: ${r.q("target")}")
        if (magazine.owner != u.uid && u.uid !in magazine.contributors) return error("not a contributor of ${magazine.title}")
        val item = items.firstOrNull { it.sectionId == magazine.remoteid && (it.id == r.q("oid") || (r.q("url") != null && it.json.str("sourceURL") == r.q("url"))) }
            ?: return error("no such item in ${magazine.title}")
        items -= item
        return ok()
    }

    /**
     * A flip: the page at `oid` (an item's link; a pasted URL that no item has becomes a new item), or with no `oid`
     * the image at `url` (a photo the composer uploaded), goes into the magazine `target`, which the user owns or
     * contributes to, with the caption `text`; the item's activity gets the flip. Answers the id of the item in the magazine.
     */
    private fun flip(r: Request): JsonObject {
        val u = user(r.uid)
        val magazine = sections.values.firstOrNull { it.magazineTarget != null && it.magazineTarget == r.q("target") }
                ?: return error("no such magazine: ${r.q("target")}")
        if (magazine.owner != u.uid && u.uid !in magazine.contributors) return error("not a contributor of ${magazine.title}")
        val oid = r.q("oid")?.takeIf { it.isNotEmpty() }
        val url = oid ?: r.q("url")?.takeIf { it.isNotEmpty() } ?: return error("nothing to flip")
        val source = oid?.let { items.firstOrNull { withServer(it.json.str("sourceURL") ?: "") == url || it.id == url } }
        val flipped = Item(JsonObject().apply {
            addProperty("id", "flip-" + (items.size + 1))
            addProperty("section", magazine.remoteid)
            if (oid != null) {
                addProperty("type", "post")
                addProperty("title", source?.json?.str("title") ?: url)
                addProperty("sourceURL", url)
            } else {
                addProperty("type", "image")
                add("image", imageJson(url))
            }
            addProperty("text", r.q("text") ?: "")
            addProperty("authorDisplayName", u.name.ifEmpty { u.username ?: u.uid })
            addProperty("dateCreated", System.currentTimeMillis() / 1000)
        })
        items += flipped
        if (source != null) activity.getOrPut(source.id) { ArrayList() } += JsonObject().apply {
            addProperty("type", "share")
            addProperty("id", flipped.id)
            addProperty("text", r.q("text") ?: "")
            addProperty("userid", u.uid)
            addProperty("authorDisplayName", u.name.ifEmpty { u.username ?: u.uid })
            addProperty("dateCreated", System.currentTimeMillis() / 1000)
            add("sectionLinks", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("type", "magazine"); addProperty("remoteid", magazine.remoteid); addProperty("title", magazine.title)
                })
            })
        }
        return ok().apply { addProperty("result", flipped.id) }
    }

    /** Changes the owner's magazine `target`: each `key` gets the `value` at the same place. */
    private fun editMagazine(r: Request): JsonObject {
        val t = sections.values.firstOrNull { it.magazineTarget != null && it.magazineTarget == r.q("target") } ?: return error("no such magazine")
        if (t.owner != r.uid) return error("not your magazine")
        val renamed = JsonObject().apply { t.json.entrySet().forEach { (k, v) -> add(k, v) } }
        r.qs("key").zip(r.qs("value")).forEach { (key, value) ->
            when (key) {
                "title", "description" -> renamed.addProperty(key, value)
                "magazineVisibility" -> renamed.addProperty("magazineVisibility", value)
            }
        }
        sections[t.remoteid] = Topic(renamed)
        return ok()
    }

    /** A magazine as the server holds it: "title | description". */
    fun magazine(remoteid: String): String? = synchronized(lock) { sections[remoteid]?.let { "${it.title} | ${it.json.str("description") ?: ""}" } }

    /** The items of a section (a magazine's flips among them): "title (an image's URL) | text". */
    fun itemsIn(sectionId: String): List<String> = synchronized(lock) {
        itemsOf(sectionId).map { "${it.json.str("title") ?: it.json.getAsJsonObject("image")?.str("mediumURL")} | ${it.json.str("text") ?: ""}" }
    }

    /** The item an id names (its id or its social id); activity is kept under the item id. */
    private fun activityKey(oid: String): String = items.firstOrNull { it.id == oid || it.json.str("socialId") == oid }?.id ?: oid

    /** An item's likes: those its data gives and those in its activity. */
    private fun likeCount(key: String): Int = (items.firstOrNull { it.id == key }?.likes ?: 0) + activity[key].orEmpty().count { it.str("type") == "like" }

    /**
     * The social activity of the items asked for (`oid`, repeated): their comments (each with its replies), or with
     * [commentsOnly] false also their likes and flips. Comments by authors the user blocked are left out.
     */
    private fun socialActivity(r: Request, commentsOnly: Boolean): JsonObject {
        val blocked = user(r.uid).blocked
        fun visible(c: JsonObject) = c.str("userid") !in blocked
        return ok().apply {
            add("items", JsonArray().apply {
                for (oid in r.qs("oid").ifEmpty { listOfNotNull(r.q("oid")) }) {
                    val entries = activity[activityKey(oid)].orEmpty()
                    val comments = entries.filter { it.str("type") == "comment" && visible(it) }.map { c ->
                        c.deepCopy().apply {
                            c.getAsJsonArray("referredByItems")?.let { replies ->
                                add("referredByItems", JsonArray().apply { replies.map { it.asJsonObject }.filter(::visible).forEach(::add) })
                            }
                        }
                    }
                    // With a `limit` the comments come a page at a time, from the place `pageKey` names; the key of the
                    // next page comes with each page but the last.
                    val from = r.q("pageKey")?.toIntOrNull() ?: 0
                    val until = r.q("limit")?.toIntOrNull()?.let { minOf(from + it, comments.size) } ?: comments.size
                    add(JsonObject().apply {
                        addProperty("id", oid)
                        if (until < comments.size) addProperty("pageKey", until.toString())
                        add("commentary", JsonArray().apply {
                            comments.subList(minOf(from, until), until).forEach(::add)
                            if (!commentsOnly) entries.filter { it.str("type") != "comment" }.forEach(::add)
                        })
                        addProperty("commentCount", comments.sumOf { 1 + (it.getAsJsonArray("referredByItems")?.size() ?: 0) })
                        addProperty("likeCount", likeCount(activityKey(oid)))
                        addProperty("shareCount", entries.count { it.str("type") == "share" })
                    })
                }
            })
            // A magazine's header asks by the social id of its cover: the magazine's remote id.
            r.qs("oid").ifEmpty { listOfNotNull(r.q("oid")) }.firstNotNullOfOrNull { sections[it] }?.let { add("profileMetrics", magazineMetrics(it)) }
            // A profile page asks by the id of the user's posts: `flipboard-_posts_:m:<uid>-0`.
            r.qs("oid").ifEmpty { listOfNotNull(r.q("oid")) }.firstNotNullOfOrNull { Regex("flipboard-_posts_:m:(.+)-0").matchEntire(it)?.groupValues?.get(1) }
                    ?.let { add("profileMetrics", profileMetrics(it)) }
        }
    }

    /**
     * A comment on an item (`oid`), or a reply to one of its comments (`parent`), by the user; its mentions
     * (`link`, one JSON object each) become user links. An empty text is refused.
     */
    private fun reply(r: Request): JsonObject {
        val u = user(r.uid)
        val oid = r.q("oid") ?: return error("no item")
        val text = r.q("text")?.trim().orEmpty()
        if (text.isEmpty()) return error("empty comment")
        val comment = JsonObject().apply {
            addProperty("type", "comment")
            addProperty("id", "c" + nextCommentId++)
            addProperty("text", text)
            addProperty("service", "flipboard")
            addProperty("userid", u.uid)
            addProperty("authorDisplayName", u.name.ifEmpty { u.username ?: u.uid })
            addProperty("authorUsername", u.username)
            addProperty("dateCreated", System.currentTimeMillis() / 1000)
            addProperty("canDelete", true)
            add("sectionLinks", JsonArray().apply {
                r.form["link"].orEmpty().filter { it.startsWith("{") }.forEach { link ->
                    val m = JsonParser.parseString(link).asJsonObject
                    add(JsonObject().apply {
                        addProperty("type", "user")
                        addProperty("remoteid", m.str("userid"))
                        addProperty("username", m.str("username"))
                        addProperty("title", m.str("displayName"))
                    })
                }
            })
        }
        val entries = activity.getOrPut(activityKey(oid)) { ArrayList() }
        val parentId = r.q("parent")?.takeIf { it.isNotEmpty() }
        if (parentId == null) {
            entries += comment
        } else {
            val parent = entries.firstOrNull { it.str("id") == parentId && it.str("type") == "comment" } ?: return error("no such comment: $parentId")
            (parent.getAsJsonArray("referredByItems") ?: JsonArray().also { parent.add("referredByItems", it) }).add(comment)
        }
        return ok().apply { add("result", JsonObject().apply { addProperty("id", comment.str("id")) }) }
    }

    /** Removes the user's own comment (`target`) from the item (`oid`), or one of its replies. */
    private fun removeReply(r: Request): JsonObject {
        val uid = r.uid
        val target = r.q("target") ?: return error("no comment")
        val entries = activity[activityKey(r.q("oid") ?: "")] ?: return error("no such item")
        entries.firstOrNull { it.str("id") == target }?.let { comment ->
            if (comment.str("userid") != uid) return error("not your comment")
            entries.remove(comment)
            return ok()
        }
        for (e in entries) {
            val replies = e.getAsJsonArray("referredByItems") ?: continue
            val reply = replies.map { it.asJsonObject }.firstOrNull { it.str("id") == target } ?: continue
            if (reply.str("userid") != uid) return error("not your comment")
            replies.remove(reply)
            return ok()
        }
        return error("no such comment: $target")
    }

    /** A report of a comment (`commentid`, by `fuid`), else of an item (`oid`, `url`), a section or a user; kept for the moderators. */
    private fun flag(r: Request): JsonObject {
        val commentId = r.q("commentid")
        if (commentId != null) commentFlags += CommentFlag(commentId, r.q("fuid"), r.q("type"))
        else if (listOf("oid", "url", "section", "fuid").any { r.q(it) != null }) itemFlags += ItemFlag(r.q("oid"), r.q("url"), r.q("section"), r.q("fuid"), r.q("type"))
        else return error("nothing to report")
        return ok()
    }

    /** The user blocks the users named (`serviceUserid`); their comments are no longer shown to the user. */
    private fun block(r: Request): JsonObject {
        val ids = r.qs("serviceUserid")
        if (ids.isEmpty()) return error("no user")
        user(r.uid).blocked += ids
        return ok()
    }

    /**
     * The feed update: for each section asked for, its metadata item, its items (at most `limit`) and an end item,
     * one JSON object after another (or, with `nostream`, one `{stream: [...]}` object). The briefing feed section
     * (`auth/flipboard/briefingfeed`) holds one group per briefing topic of the user.
     */
    private fun updateFeed(r: Request) {
        val u = user(r.uid)
        val limit = r.q("limit")?.toIntOrNull()?.takeIf { it > 0 } ?: 20
        val offset = r.q("pageKey")?.toIntOrNull() ?: 0
        val out = ArrayList<JsonObject>()
        // A cover (the first launch's cover stories) is made of the items of the sections the user picked.
        val coverSections = r.q("coverSections")?.split(',')?.filter { it.isNotEmpty() }.orEmpty()
        for (sectionId in (r.q("sections") ?: "").split(',').filter { it.isNotEmpty() }) {
            val topic = sections[sectionId]
            // A board (custom feed) shows the items of its sections, the newest first when it is ranked by age.
            val board = boardOf(sectionId)
            // The cover stories are the newest articles of the sections the user follows; an item with a `recipient`
            // (a notification) is in that user's feed only.
            val held = (if (sectionId == "auth/flipboard/coverstories") u.tocSections().mapNotNull { it.asJsonObject.str("remoteid") }.flatMap { itemsOf(it) }
                    .filter { it.json.str("sourceURL") != null }.sortedByDescending { it.json.get("dateCreated")?.asLong ?: 0L } else itemsOf(sectionId))
                    .filter { it.json.str("recipient").let { to -> to == null || to == u.uid } }
            val feedItems = when {
                sectionId.endsWith("briefingfeed") -> briefingGroups(u.briefingTopics, limit) + listOfNotNull(briefingTopicCard(u.briefingTopics))
                coverSections.isNotEmpty() -> coverSections.flatMap { itemsOf(it) }.take(limit).map { itemJson(it, u) }
                board != null -> board.getAsJsonArray("sections").flatMap { itemsOf(it.asString) }
                        .let { all -> if (board.str("ranking") == "age") all.sortedByDescending { it.json.get("dateCreated")?.asLong ?: 0L } else all }
                        .take(limit).map { itemJson(it, u) }
                else -> held.drop(offset).take(limit).map { itemJson(it, u) }
            }
            // A plain section is served a page at a time: its end item names the next page while items remain.
            val more = !sectionId.endsWith("briefingfeed") && coverSections.isEmpty() && board == null && held.size > offset + limit
            out += JsonObject().apply {
                addProperty("type", "metadata")
                addProperty("sectionID", sectionId)
                add("section", JsonObject().apply {
                    addProperty("remoteid", sectionId)
                    addProperty("title", topic?.title ?: board?.str("title") ?: if (sectionId.endsWith("briefingfeed")) "Briefing" else null)
                    addProperty("service", topic?.json?.str("service") ?: "flipboard")
                    topic?.json?.str("feedType")?.let { addProperty("feedType", it) }
                    profileUid(sectionId)?.let { uid ->
                        val p = user(uid)
                        addProperty("feedType", "profile"); addProperty("userid", uid); addProperty("title", p.name); addProperty("authorDisplayName", p.name)
                        add("profileSectionLink", JsonObject().apply {
                            addProperty("type", "author"); addProperty("feedType", "profile"); addProperty("service", "flipboard")
                            addProperty("remoteid", sectionId); addProperty("userID", uid); addProperty("title", p.name)
                            addProperty("username", p.username); addProperty("description", p.description)
                            p.image?.let { add("image", imageJson(it)) }
                        })
                    }
                    // A magazine: its owner (the author), whether contributors may invite others (it takes invitations),
                    // its visibility; as a community group, its join target, the user's membership and its description.
                    topic?.magazineTarget?.let { target ->
                        addProperty("magazineTarget", target)
                        topic.owner?.let { owner -> addProperty("userid", owner); addProperty("authorDisplayName", user(owner).name); addProperty("authorUsername", user(owner).username) }
                        addProperty("magazineContributorsCanInviteOthers", topic.json.has("inviteToken"))
                        addProperty("magazineVisibility", topic.json.str("magazineVisibility") ?: "public")
                        addProperty("joinTarget", target)
                        addProperty("member", target in u.groups)
                        addProperty("isMember", target in u.groups)
                        topic.json.str("description")?.let { addProperty("authorDescription", it) }
                    }
                    // Whether the section may be shared, and whether its items are numbered (an edition).
                    listOf("canShare", "enumerated").forEach { key -> topic?.json?.get(key)?.let { add(key, it) } }
                })
            }
            if (offset == 0 && board == null) out += headerItems(sectionId, topic)
            feedItems.forEach { it.addProperty("sectionID", sectionId); out += it }
            out += JsonObject().apply {
                addProperty("type", "metadata")
                addProperty("sectionID", sectionId)
                addProperty("eos", true)
                if (more) addProperty("pageKey", (offset + limit).toString()) else addProperty("neverLoadMore", true)
            }
        }
        if (r.q("nostream") != null) {
            json(r, ok().apply { add("stream", JsonArray().apply { out.filter { it.str("type") != "metadata" || it.has("pageKey") }.forEach { add(it) } }) })
        } else {
            respond(r.exchange, 200, "application/json", withServer(out.joinToString("\n") { gson.toJson(it) }).toByteArray())
        }
    }

    // magazines: the sections with a magazineTarget

    /** The uid of the user whose profile section this is (`flipboard/user%2F<uid>`), if it is one. */
    private fun profileUid(sectionId: String): String? = sectionId.removePrefix("flipboard/user%2F").takeIf { it != sectionId }

    private fun metric(type: String, name: String, count: Int) = JsonObject().apply {
        addProperty("type", type); addProperty("displayName", name); addProperty("value", count.toString()); addProperty("raw", count)
    }

    /** A magazine's counts: its followers (the users whose contents hold it), its stories and its contributors. */
    private fun magazineMetrics(mag: Topic) = JsonArray().apply {
        add(metric("follower", "Followers", users.values.count { u -> u.tocSections().any { it.asJsonObject.str("remoteid") == mag.remoteid } }))
        add(metric("articles", "Stories", itemsOf(mag.remoteid).size))
        add(metric("contributors", "Contributors", mag.contributors.size))
    }

    /**
     * What heads a section's first page: a magazine's cover (its social id the magazine's remote id, so that its
     * activity brings the magazine's counts), a profile's counts as a sidebar item (followers, the magazines the
     * user owns, the items the user liked).
     */
    private fun headerItems(sectionId: String, topic: Topic?): List<JsonObject> {
        if (topic?.magazineTarget != null) return listOf(JsonObject().apply {
            addProperty("type", "sectionCover"); addProperty("id", "cover-${topic.remoteid}"); addProperty("title", topic.title)
            addProperty("service", "flipboard"); addProperty("socialActivityId", topic.remoteid); addProperty("sectionID", sectionId)
            topic.json.str("description")?.let { addProperty("excerptText", it) }
            topic.owner?.let { addProperty("authorDisplayName", user(it).name) }
        })
        val uid = profileUid(sectionId) ?: return emptyList()
        val u = user(uid)
        return listOf(JsonObject().apply {
            addProperty("type", "sidebar"); addProperty("groupId", "metrics"); addProperty("sectionID", sectionId)
            add("metrics", JsonArray().apply {
                add(metric("follower", "Followers", u.followers.size))
                add(metric("magazineCount", "Magazines", sections.values.count { it.owner == uid && it.magazineTarget != null && it.json.str("feedType") != "storyboard" }))
                add(metric("favorite", "Likes", u.liked.size))
            })
        })
    }

    /** A user's counts: followers, the magazines and storyboards the user owns, the items the user liked. */
    private fun profileMetrics(uid: String) = JsonArray().apply {
        val u = user(uid)
        val owned = sections.values.filter { it.owner == uid }
        add(metric("follower", "Followers", u.followers.size))
        add(metric("magazineCount", "Magazines", owned.count { it.magazineTarget != null && it.json.str("feedType") != "storyboard" }))
        add(metric("packageCount", "Storyboards", owned.count { it.json.str("feedType") == "storyboard" }))
        add(metric("favorite", "Likes", u.liked.size))
    }

    private fun magazine(target: String?) = sections.values.firstOrNull { it.magazineTarget != null && it.magazineTarget == target }

    /** A user as a magazine's or a group's contributor row. */
    private fun contributor(uid: String) = user(uid).let { u ->
        JsonObject().apply {
            addProperty("type", "contributor")
            addProperty("service", "flipboard")
            addProperty("userid", uid)
            addProperty("authorDisplayName", u.name)
            addProperty("authorUsername", u.username)
        }
    }

    private fun contributors(sectionId: String?): JsonObject {
        val mag = sections[sectionId ?: ""] ?: return error("no such magazine: $sectionId")
        return ok().apply {
            add("contributors", JsonArray().apply {
                mag.contributors.forEach { uid -> add(contributor(uid).apply { addProperty("canDelete", true) }) }
            })
        }
    }

    private fun removeContributor(r: Request): JsonObject {
        val mag = magazine(r.q("target")) ?: return error("no such magazine")
        return if (mag.contributors.remove(r.q("contributorid"))) ok() else error("not a contributor")
    }

    /** Joins the calling user to the magazine when the invite token is the magazine's. */
    private fun acceptInvite(r: Request): JsonObject {
        val mag = magazine(r.q("target")) ?: return error("no such magazine")
        if (mag.json.str("inviteToken") != r.q("inviteToken")) return error("This invitation is no longer valid.")
        if (r.uid !in mag.contributors) mag.contributors += r.uid
        return ok()
    }

    /**
     * A link to a section (its short and permanent forms are the same link here): the section's own, or (createAction
     * "inviteToContribute", asked by the magazine's owner or a contributor) the acceptance of an invitation with the
     * magazine's invite token.
     */
    private fun shortenSection(r: Request): JsonObject {
        val section = sections[r.q("sectionid") ?: ""] ?: return error("no such section")
        val link = "$baseUrl/section/${URLEncoder.encode(section.remoteid, "UTF-8")}"
        if (r.q("createAction") != "inviteToContribute") return ok().apply { addProperty("result", link); addProperty("permalink", link) }
        if (r.uid != section.owner && r.uid !in section.contributors) return error("Only the magazine's owner and contributors invite.")
        val token = section.json.str("inviteToken") ?: return error("This magazine takes no invitations.")
        val invite = "$baseUrl/v1/curator/acceptContributorInvite/?target=${section.magazineTarget}&inviteToken=$token"
        return ok().apply { addProperty("result", invite); addProperty("permalink", invite) }
    }

    private fun itemJson(item: Item, u: User?): JsonObject = item.json.deepCopy().apply {
        remove("section"); remove("editorsPick")
        // A section item (type "section") links to the section its "target" names.
        remove("target")?.let { add("section", it); add("detailSectionLink", it.deepCopy()) }
        if (!has("type")) addProperty("type", "post")
        if (!has("service")) addProperty("service", "flipboard")
        addProperty("sectionID", item.sectionId)
        addProperty("canLike", true)
        // An item with a link can be shared; any item takes comments unless the data says otherwise.
        addProperty("canShareLink", has("sourceURL")); addProperty("canShareUrl", has("sourceURL"))
        if (!has("canReply")) addProperty("canReply", true)
        addProperty("isLiked", u != null && item.id in u.liked)
        // Likes name an item by its social id: here, its id.
        addProperty("socialActivityId", item.json.str("socialId") ?: item.id)
    }

    /** One group per topic, in the order given: a feature link to the topic's section and its first items. */
    private fun briefingGroups(topicIds: List<String>, countPerTopic: Int): List<JsonObject> =
            topicIds.mapNotNull { topicForCategory(it) }.map { t ->
                JsonObject().apply {
                    addProperty("type", "group")
                    addProperty("id", "briefing-" + (t.categoryId ?: t.remoteid))
                    addProperty("title", t.title)
                    add("detailSectionLink", JsonObject().apply {
                        addProperty("type", "topic")
                        addProperty("remoteid", t.remoteid)
                        addProperty("title", t.title)
                        addProperty("feedType", t.json.str("feedType") ?: "topic")
                        addProperty("service", "flipboard")
                    })
                    add("sectionLinks", JsonArray().apply {
                        add(JsonObject().apply {
                            addProperty("type", "feature")
                            addProperty("remoteid", t.remoteid)
                            addProperty("title", t.title)
                            addProperty("feedType", t.json.str("feedType") ?: "topic")
                        })
                    })
                    add("items", JsonArray().apply { itemsOf(t.remoteid).take(countPerTopic).forEach { add(itemJson(it, null)) } })
                }
            }

    private fun stream(list: List<Item>, limit: Int) = ok().apply {
        addProperty("code", 200)
        add("stream", JsonArray().apply { list.take(limit).forEach { add(itemJson(it, null)) } })
    }

    /** The partner cards' feed of a section: its metadata item (the section a card opens), then its items. */
    private fun cardFeed(sectionId: String, limit: Int) = stream(itemsOf(sectionId), limit).apply {
        getAsJsonArray("stream").add(JsonObject().apply {
            addProperty("type", "metadata")
            add("section", JsonObject().apply {
                addProperty("remoteid", sectionId)
                addProperty("title", sections[sectionId]?.title ?: sectionId)
            })
        })
    }

    // --- ActivityPub (Mastodon, Pixelfed) instances, by host: /activitypub/<host>/api/v1/...

    /** What an instance says of itself; 404 for a host the server holds no instance for. */
    private fun activityPubInstance(r: Request, host: String) {
        val instance = activityPubInstances[host] ?: return json(r, JsonObject().apply { addProperty("error", "no instance at '$host'") }, 404)
        json(r, instance)
    }

    /** Connects the user's account on the Mastodon instance at `host` (one the server holds) as the user's "mastodon" service. */
    private fun verifyMastodonHost(r: Request): JsonObject {
        val u = user(r.uid)
        val host = r.q("host")?.trim().orEmpty()
        val instance = activityPubInstances[host] ?: return error("no instance at '$host'")
        u.services["mastodon"] = JsonObject().apply {
            addProperty("service", "mastodon")
            addProperty("userid", "${u.uid}@$host")
            addProperty("screenname", "${u.username ?: u.uid}@$host")
            addProperty("name", u.name)
            addProperty("description", instance.str("title"))
        }
        return ok()
    }

    // --- briefing API

    /** Answers an authorization request with a redirect to the callback carrying a new code. */
    private fun authorize(r: Request) {
        val redirect = r.q("redirect_uri") ?: return respond(r.exchange, 400, error("no redirect_uri"))
        val code = UUID.randomUUID().toString()
        authCodes[code] = ""
        val state = r.q("state")?.let { "&state=" + URLEncoder.encode(it, "UTF-8") } ?: ""
        respond(r.exchange, 302, "text/plain", ByteArray(0), mapOf("Location" to redirect + (if ('?' in redirect) "&" else "?") + "code=" + URLEncoder.encode(code, "UTF-8") + state))
    }

    private fun token(r: Request) {
        val t = when (r.q("grant_type")) {
            "authorization_code" -> {
                if (authCodes.remove(r.q("code") ?: "") == null) return json(r, error("invalid code"), 401)
                val udid = r.q("flipboard_udid") ?: ""
                newToken(fleaUsers.getOrPut(udid) { (nextUid++).toString() })
            }
            "refresh_token" -> {
                val old = refreshTokens.remove(r.q("refresh_token") ?: "") ?: return json(r, error("invalid refresh token"), 401)
                tokens.remove(old.access)
                newToken(old.uid)
            }
            else -> return json(r, error("unsupported grant_type"), 400)
        }
        json(r, tokenJson(t))
    }

    private fun newToken(uid: String) = Token(uid, UUID.randomUUID().toString(), UUID.randomUUID().toString(), 3600).also {
        tokens[it.access] = it
        refreshTokens[it.refresh] = it
    }

    private fun tokenJson(t: Token) = JsonObject().apply {
        addProperty("access_token", t.access)
        addProperty("token_type", "bearer")
        addProperty("expires_in", t.expiresIn)
        addProperty("refresh_token", t.refresh)
        addProperty("uid", t.uid.toLongOrNull() ?: 0)
    }

    private fun tokenInfo(r: Request) {
        val t = tokens[r.q("access_token") ?: ""] ?: return json(r, error("invalid token"), 401)
        json(r, tokenJson(t))
    }

    /** A briefing-API call: 403 without a valid access token. */
    private fun withToken(r: Request, answer: (Token) -> JsonElement) {
        val t = tokens[r.q("access_token") ?: ""] ?: return json(r, error("invalid token"), 403)
        json(r, answer(t))
    }

    /** The briefing feed: one group per topic asked for (else the user's), `count_per_topic` items each. */
    private fun briefingFeed(r: Request): JsonObject {
        val topics = r.qs("topic").flatMap { it.split(',') }.filter { it.isNotEmpty() }
                .ifEmpty { user(fleaUidOf(r)).briefingTopics }
        val count = r.q("count_per_topic")?.toIntOrNull()?.takeIf { it > 0 } ?: 3
        return ok().apply {
            addProperty("code", 200)
            add("stream", JsonArray().apply {
                briefingGroups(topics, count).forEach { add(it) }
                briefingTopicCard(topics)?.let { add(it) }
            })
        }
    }

    /** A card offering the briefing topics the feed does not hold ([topics]: category ids), to follow; none when it holds all. */
    private fun briefingTopicCard(topics: List<String>): JsonObject? {
        val others = sections.values.filter { it.categoryId != null && it.categoryId !in topics }
        return if (others.isEmpty()) null else JsonObject().apply {
            addProperty("type", "briefingTopicCard")
            addProperty("id", "briefing-topic-card")
            add("sectionLinks", JsonArray().apply {
                others.forEach { t ->
                    add(JsonObject().apply {
                        addProperty("type", "topic"); addProperty("remoteid", t.remoteid); addProperty("title", t.title)
                        addProperty("feedType", t.json.str("feedType") ?: "topic"); addProperty("service", "flipboard")
                    })
                }
            })
        }
    }

    /** The briefing feed of the older clients: one briefing (a topic and its articles) per topic asked for that has items. */
    private fun olderBriefingFeed(r: Request): JsonObject {
        val topics = r.qs("topic").flatMap { it.split(',') }.filter { it.isNotEmpty() }
                .ifEmpty { user(fleaUidOf(r)).briefingTopics }
        return JsonObject().apply {
            add("feed", JsonArray().apply {
                topics.mapNotNull { id -> topicForCategory(id)?.let { id to it } }.forEach { (id, t) ->
                    val articles = itemsOf(t.remoteid).filter { isArticle(it) }
                    if (articles.isNotEmpty()) add(JsonObject().apply {
                        add("topic", JsonObject().apply { addProperty("id", id); addProperty("name", t.title); addProperty("remoteId", t.remoteid) })
                        add("items", JsonArray().apply { articles.forEach { add(olderItem(it, id, t.title, millis = true)) } })
                    })
                }
            })
            // the end card (asked for with a count): links to as many topics the feed does not hold
            r.q("endcard_topic_count")?.toIntOrNull()?.takeIf { it > 0 }?.let { count ->
                add("endcard", JsonObject().apply {
                    add("linkedTopics", JsonArray().apply {
                        sections.values.filter { it.categoryId != null && it.categoryId !in topics }.take(count).forEach { t ->
                            add(JsonObject().apply { addProperty("name", t.title); addProperty("url", "flipboard://showSection/" + t.remoteid) })
                        }
                    })
                })
            }
        }
    }

    /** The briefing topics (the sections with a category), each with its subtopics (none here). */
    private fun briefingTopics() = JsonObject().apply {
        add("topics", JsonArray().apply {
            sections.values.filter { it.categoryId != null }.forEach { t ->
                add(JsonObject().apply { addProperty("id", t.categoryId); addProperty("name", t.title); add("subtopics", JsonArray()) })
            }
        })
    }

    /** A publisher's feed (`flipboard/publisher%2F<its domain>`): its articles, with the topic of each. */
    private fun publisherItems(feed: String): JsonObject {
        val list = items.filter { isArticle(it) && publisherFeed(it) == feed }
                .map { sections[it.sectionId].let { t -> olderItem(it, t?.categoryId ?: it.sectionId, t?.title ?: it.sectionId) } }
        return JsonObject().apply {
            addProperty("count", list.size)
            add("items", JsonArray().apply { list.forEach { add(it) } })
        }
    }

    /** An article of the older clients: an item (a post) with a link; a section link or a card has none. */
    private fun isArticle(item: Item) = (item.json.str("type") ?: "post") == "post" && item.json.str("sourceURL") != null

    private fun publisherFeed(item: Item) = "flipboard/publisher%2F" + item.json.str("sourceDomain")

    /**
     * An item in the older clients' form: an article with its publisher, topic and image. Its date is in seconds, as a
     * publisher's feed gives it, or with [millis] in milliseconds, as the briefing feed's readers take it.
     */
    private fun olderItem(item: Item, topicId: String, topicName: String, millis: Boolean = false) = JsonObject().apply {
        val j = item.json
        addProperty("type", "article")
        addProperty("service", "flipboard")
        addProperty("title", j.str("title"))
        addProperty("text", j.str("excerptText"))
        addProperty("linkURL", j.str("sourceURL"))
        addProperty("dateCreated", (j.get("dateCreated")?.asLong ?: 0) * (if (millis) 1000 else 1))
        add("publisher", JsonObject().apply { addProperty("id", j.str("sourceDomain")); addProperty("name", j.str("authorDisplayName")); addProperty("feed", publisherFeed(item)) })
        add("topic", JsonObject().apply { addProperty("id", topicId); addProperty("name", topicName) })
        j.getAsJsonObject("image")?.str("mediumURL")?.let { url -> add("image", JsonObject().apply { addProperty("url", url) }) }
    }

    private fun fleaUidOf(r: Request) = tokens[r.q("access_token") ?: ""]?.uid ?: "0"

    private fun registration(r: Request, t: Token): JsonObject {
        val id = r.q("registration") ?: return error("no registration")
        val set = pushRegistrations.getOrPut(t.uid) { HashSet() }
        if (r.method == "DELETE") set.remove(id) else set.add(id)
        return ok()
    }

    // --- Welnetix card API

    /** Topics whose title or id contains the query (case-insensitive), as one "topic" category. */
    private fun search(query: String): JsonObject = ok().apply {
        add("stream", JsonArray().apply { add(topicCategory(query)) })
    }

    private fun topicCategory(query: String): JsonObject {
        val hits = sections.values.filter { query.isNotBlank() && (it.title.contains(query, true) || it.remoteid.contains(query, true)) }
        return JsonObject().apply {
            addProperty("category", "topic")
            addProperty("categoryList", "topic")
            addProperty("categoryTitle", "Topics")
            add("searchResultItems", JsonArray().apply {
                hits.forEach { t ->
                    add(JsonObject().apply {
                        addProperty("remoteid", t.remoteid)
                        addProperty("title", t.title)
                        addProperty("feedType", t.json.str("feedType") ?: "topic")
                        addProperty("service", "flipboard")
                        addProperty("category", "topic")
                        addProperty("categoryList", "topic")
                        addProperty("categoryTitle", "Topics")
                        addProperty("searchTerm", query)
                        t.json.str("image")?.let { addProperty("imageURL", it) }
                    })
                }
            })
        }
    }

    /** The people search (who can be mentioned): the accounts whose name or username starts with the query. */
    private fun profileCategory(query: String) = JsonObject().apply {
        addProperty("category", "profile")
        add("searchResultItems", JsonArray().apply {
            users.values.filter { u -> query.isNotBlank() && listOfNotNull(u.username, u.name).any { it.startsWith(query, true) } }.forEach { u ->
                add(JsonObject().apply {
                    addProperty("id", u.uid)
                    addProperty("type", "profile")
                    addProperty("title", u.name)
                    addProperty("username", u.username)
                })
            }
        })
    }

    /**
     * The section search by kind (`categories=medium2`): the topics and magazines whose title or remote id holds the
     * query, one category per kind (feed type; with `see_more` only that kind). Each item is in both shapes its callers
     * read: the feed builder's (`remoteId`, `type`, `imageUrl`) and the search screens' (`remoteid`, `feedType`, `imageURL`).
     */
    private fun sourceSearch(query: String, kind: String?) = ok().apply {
        val hits = sections.values.filter { query.isNotBlank() && (it.title.contains(query, true) || it.remoteid.contains(query, true)) }
                .groupBy { it.json.str("feedType") ?: "topic" }.filterKeys { kind == null || kind == "autosuggest" || it == kind }
        add("categories", JsonArray().apply {
            hits.forEach { (feedType, found) ->
                val categoryTitle = when (feedType) { "topic" -> "Topics"; "magazine" -> "Magazines"; else -> feedType.replaceFirstChar { it.uppercase() } }
                add(JsonObject().apply {
                    addProperty("category", feedType)
                    addProperty("categoryTitle", categoryTitle)
                    add("searchResultItems", JsonArray().apply {
                        found.forEach { t ->
                            add(JsonObject().apply {
                                addProperty("remoteId", t.remoteid)
                                addProperty("remoteid", t.remoteid)
                                addProperty("type", feedType)
                                addProperty("feedType", feedType)
                                addProperty("service", t.json.str("service") ?: "flipboard")
                                addProperty("title", t.title)
                                addProperty("category", feedType)
                                addProperty("categoryList", feedType)
                                addProperty("categoryTitle", categoryTitle)
                                addProperty("searchTerm", query)
                                t.json.str("image")?.let { addProperty("imageUrl", it); addProperty("imageURL", it) }
                            })
                        }
                    })
                })
            }
        })
    }

    /**
     * Creates a board (custom feed) of the user, or with [boardId] changes one at the `version` the caller read:
     * `title`, `description`, `ranking`, the sections to add (`addSection`) and remove (`removeSection`), and the
     * `filter` (JSON); what the change does not carry stays as it was. A stale version or another user's board is
     * refused. A new board gets an id no board had before.
     */
    private fun saveBoard(r: Request, boardId: String?): JsonObject {
        val old = boardId?.let { customBoards[it] ?: return error("no such board: $it") }
        if (old != null) {
            if (old.str("owner") != r.uid) return error("not your board")
            if (old.get("version").asInt.toString() != r.q("version")) return error("the board changed meanwhile", 1)
        }
        val title = (r.q("title") ?: old?.str("title"))?.trim().orEmpty()
        if (title.isEmpty()) return error("a board needs a title")
        val id = boardId ?: "board-${nextBoardId++}"
        fun all(name: String) = r.qs(name) + r.form[name].orEmpty()
        val kept = old?.getAsJsonArray("sections")?.map { it.asString }.orEmpty() - all("removeSection").toSet()
        val board = JsonObject().apply {
            addProperty("boardId", id)
            addProperty("owner", r.uid)
            addProperty("version", (old?.get("version")?.asInt ?: 0) + 1)
            addProperty("title", title)
            addProperty("description", r.q("description") ?: old?.str("description").orEmpty())
            addProperty("ranking", r.q("ranking") ?: old?.str("ranking") ?: "personalized")
            add("sections", JsonArray().apply { (kept + all("addSection")).distinct().forEach(::add) })
            (if (r.q("filter") == null) old?.get("filter") else r.q("filter")?.takeIf { it.isNotBlank() }?.let { JsonParser.parseString(it) })?.let { add("filter", it) }
            (r.q("rootTopic") ?: old?.str("rootTopic"))?.let { addProperty("rootTopic", it) }
        }
        customBoards[id] = board
        return boardList(listOf(board))
    }

    /** The text at an http(s) URL, or null when it cannot be read. */
    private fun readPage(url: String?): String? = try {
        val u = java.net.URI(url ?: "").toURL()
        if (u.protocol != "http" && u.protocol != "https") null
        else (u.openConnection() as java.net.HttpURLConnection).run {
            connectTimeout = 5000; readTimeout = 5000
            if (responseCode == 200) inputStream.use { String(it.readBytes(), Charsets.UTF_8) } else null
        }
    } catch (e: Exception) {
        null
    }

    /** What a page to flip is (`flipus`): its URL, title and domain, under one id; a page that cannot be read fails. */
    private fun pageInfo(url: String, page: String?): JsonObject {
        val id = "flus-" + (url.hashCode() and 0x7fffffff)
        return JsonObject().apply {
            add("flus", JsonObject().apply { addProperty("id", id); addProperty("success", page != null) })
            if (page != null) add("flip", JsonObject().apply {
                add(id, JsonObject().apply {
                    addProperty("remoteId", url)
                    addProperty("title", Regex("<title[^>]*>([^<]*)</title>").find(page)?.groupValues?.get(1)?.trim())
                    addProperty("domain", runCatching { java.net.URI(url).host }.getOrNull())
                })
            })
        }
    }

    /**
     * The feed section of an RSS or Atom feed's URL: the one held, or a new one named by the feed's title when the
     * page read there ([page]) is a feed. Anything else is refused.
     */
    private fun findOrAddRssFeed(url: String, page: String?): JsonObject {
        val remoteid = "flan/rss%2F" + URLEncoder.encode(url, "UTF-8")
        val feed = sections[remoteid] ?: run {
            if (page == null || !Regex("<(rss|feed)[\\s>]").containsMatchIn(page)) return error("no RSS feed at $url")
            val title = Regex("<title[^>]*>([^<]*)</title>").find(page)?.groupValues?.get(1)?.trim()?.ifEmpty { null } ?: url
            Topic(JsonObject().apply {
                addProperty("remoteid", remoteid); addProperty("title", title); addProperty("feedType", "feed"); addProperty("url", url)
            }).also { sections[remoteid] = it }
        }
        return ok().apply {
            add("results", JsonArray().apply { add(JsonObject().apply { addProperty("remoteid", feed.remoteid); addProperty("title", feed.title) }) })
        }
    }

    /** Boards as the main API answers them: each with its sections, its filter and the topics the filter names. */
    private fun boardList(list: List<JsonObject>) = ok().apply {
        fun section(remoteid: String) = JsonObject().apply {
            val t = sections[remoteid]
            addProperty("remoteid", remoteid)
            addProperty("feedType", t?.json?.str("feedType") ?: "topic")
            addProperty("service", "flipboard")
            addProperty("title", t?.title ?: remoteid)
        }
        add("results", JsonArray().apply {
            list.forEach { b ->
                add(JsonObject().apply {
                    addProperty("remoteid", "flipboard/board%2F" + b.str("boardId"))
                    addProperty("feedType", "board")
                    addProperty("service", "flipboard")
                    listOf("boardId", "title", "description", "ranking").forEach { addProperty(it, b.str(it)) }
                    add("version", b.get("version"))
                    b.str("rootTopic")?.let { add("rootTopic", section(it)) }
                    add("subsections", JsonArray().apply { b.getAsJsonArray("sections").forEach { add(section(it.asString)) } })
                    b.get("filter")?.let { filter ->
                        add("filter", filter)
                        val named = filter.asJsonObject.getAsJsonArray("filters")?.flatMap { f -> f.asJsonObject.getAsJsonArray("values")?.map { it.asString }.orEmpty() }.orEmpty()
                        add("sectionLookup", JsonArray().apply { named.forEach { add(section(it)) } })
                    }
                })
            }
        })
    }

    /** The board a section id (`flipboard/board%2F<boardId>`) names, if it is one the server holds. */
    private fun boardOf(sectionId: String?): JsonObject? = sectionId?.takeIf { it.startsWith("flipboard/board%2F") }?.let { customBoards[it.removePrefix("flipboard/board%2F")] }

    /** Topics to filter a board of the given sections by: the topics the server holds that are not among them. */
    private fun boardFilterTopics(sectionIds: List<String>) = ok().apply {
        add("items", JsonArray().apply {
            sections.values.filter { it.magazineTarget == null && it.remoteid !in sectionIds && it.remoteid.startsWith("flipboard/topic") }.forEach { t ->
                add(JsonObject().apply { addProperty("key", t.remoteid); addProperty("title", t.title) })
            }
        })
    }

    /** A board as the server holds it: "title | ranking | its sections | its filter". */
    fun board(boardId: String): String? = synchronized(lock) {
        customBoards[boardId]?.let { b -> "${b.str("title")} | ${b.str("ranking")} | ${b.getAsJsonArray("sections").joinToString(",") { it.asString }} | ${b.get("filter") ?: ""}" }
    }

    /** The main API's section search: the topic category, as one object (`nostream`) or streamed. */
    private fun sectionSearch(r: Request) {
        if (r.q("see_more") == "profile") return json(r, ok().apply { add("categories", JsonArray().apply { add(profileCategory(r.q("q") ?: "")) }) })
        // With nostream the older client (`Flap.SearchRequest`) reads the categories as `stream`, the newer as `categories`.
        if (r.q("categories") == "medium2") {
            val found = sourceSearch(r.q("q") ?: "", r.q("see_more"))
            // Streamed, each category is one object after another.
            return if (r.q("nostream") != null) json(r, found.apply { add("stream", get("categories")) })
            else respond(r.exchange, 200, "application/json", withServer(found.getAsJsonArray("categories").joinToString("\n") { gson.toJson(it) }).toByteArray())
        }
        val category = topicCategory(r.q("q") ?: "")
        if (r.q("nostream") != null) json(r, ok().apply { add("stream", JsonArray().apply { add(category) }) })
        else respond(r.exchange, 200, "application/json", withServer(gson.toJson(category)).toByteArray())
    }

    private fun topicInfos(topics: Collection<Topic>) = JsonArray().apply {
        topics.forEach { t ->
            add(JsonObject().apply {
                addProperty("remoteid", t.remoteid)
                addProperty("title", t.title)
                addProperty("service", "flipboard")
                addProperty("feedType", t.json.str("feedType") ?: "topic")
                addProperty("preselect", t.json.get("preselect")?.asBoolean ?: false)
                t.json.str("image")?.let { img -> add("tileImage", JsonObject().apply { addProperty("mediumURL", img) }) }
            })
        }
    }

    private fun recommended() = ok().apply {
        add("recommendedResults", topicInfos(sections.values.filter { it.json.get("recommended")?.asBoolean == true }))
    }

    // --- ads

    private fun reportAd(r: Request): JsonObject {
        val body = runCatching { JsonParser.parseString(String(r.body, Charsets.UTF_8)).asJsonObject.str("adInfo") }.getOrNull()
        adReports += AdReport(r.q("queryId"), r.q("type"), body)
        return ok().apply {
            if (r.q("needsSignedUrl") == "true") addProperty("signedUrl", "$baseUrl/upload/${adReports.size - 1}")
        }
    }

    private fun uploadAdReport(r: Request, index: String) {
        val report = index.toIntOrNull()?.let { adReports.getOrNull(it) } ?: return respond(r.exchange, 404, error("no such upload"))
        report.uploaded = r.body.size
        respond(r.exchange, 200, "text/plain", ByteArray(0))
    }

    // --- flipmag ads

    /** Records what became of an issued ad (`impression_value`, `event`). */
    private fun flipmagReport(r: Request) {
        val adId = flipmagIssued[r.q("impression_value") ?: return] ?: return
        flipmagEvents += "$adId:${r.q("event")}"
    }

    /**
     * The first ad of the placement (and section, where the ad names one) not yet seen (reported as an IMPRESSION),
     * with a new impression value; a "no-ad" when none is left.
     */
    private fun flipmagAd(r: Request): JsonObject {
        val seen = flipmagEvents.filter { it.endsWith(":IMPRESSION") }.map { it.substringBefore(':') }
        val ad = flipmagAds.firstOrNull { ad ->
            ad.str("id") !in seen && (ad.str("placement") ?: r.q("placement")) == r.q("placement") &&
                    (ad.str("section") ?: r.q("section")) == r.q("section")
        }
        val value = UUID.randomUUID().toString()
        flipmagIssued[value] = ad?.str("id") ?: "no-ad"
        return (ad?.deepCopy() ?: JsonObject().apply { addProperty("ad_type", "no-ad"); addProperty("min_pages_before_shown", 2) })
                .apply { addProperty("impression_value", value) }
    }

    // --- ad identity (ATS)

    /**
     * Issues the envelope of an identity (the first hash or custom id given, with its identifier type); the same
     * identity keeps its envelope. Refused (403) under GDPR without a TCF consent string, or for a US privacy
     * string that opts out of sale; 400 without any identifier.
     */
    private fun atsEnvelope(r: Request) {
        val id = listOf("sha256", "sha1", "md5", "cid").firstNotNullOfOrNull { k -> r.q(k)?.takeIf { it.isNotEmpty() }?.let { "$k:$it" } }
                ?: return json(r, error("no identifier"), 400)
        if (r.q("legal") == "GDPR" && r.q("gdpr").isNullOrEmpty() || r.q("usp")?.getOrNull(2) == 'Y') {
            return json(r, error("no consent"), 403)
        }
        val identity = "${r.q("it")}/$id"
        val envelope = atsEnvelopes.entries.firstOrNull { it.value == identity }?.key ?: newEnvelope(identity)
        json(r, JsonObject().apply { addProperty("envelope", envelope) })
    }

    /** A new envelope for the identity of a known one (the old one is retired); 404 for one never issued. */
    private fun atsRefresh(r: Request) {
        val identity = atsEnvelopes.remove(r.q("envelope") ?: "") ?: return json(r, error("unknown envelope"), 404)
        json(r, JsonObject().apply { addProperty("envelope", newEnvelope(identity)) })
    }

    private fun newEnvelope(identity: String) = "Ae" + UUID.randomUUID().toString().replace("-", "").also { atsEnvelopes["Ae$it"] = identity }

    // --- the issue tracker

    private fun jiraErrors(errors: JsonObject) = JsonObject().apply { add("errorMessages", JsonArray()); add("errors", errors) }

    /** Files an issue when its project, type and reporter are the tracker's and it has a summary; else the field errors. */
    private fun createJiraIssue(r: Request) {
        val fields = runCatching { JsonParser.parseString(String(r.body, Charsets.UTF_8)).asJsonObject.getAsJsonObject("fields") }.getOrNull()
                ?: JsonObject()
        fun id(name: String) = fields.get(name)?.takeIf { it.isJsonObject }?.asJsonObject?.str("id")
        val errors = JsonObject()
        val project = jiraProjects[id("project")]
        if (project == null) errors.addProperty("project", "valid project is required")
        if (id("issuetype") !in setOf("1", "2", "3")) errors.addProperty("issuetype", "valid issue type is required")
        if (jiraUsers.none { it.str("accountId") == id("reporter") }) errors.addProperty("reporter", "Specify a valid value for reporter")
        if (fields.str("summary").isNullOrBlank()) errors.addProperty("summary", "You must specify a summary of the issue.")
        if (errors.size() > 0 || project == null) return respond(r.exchange, 400, jiraErrors(errors))
        val issue = JiraIssue("$project-${jiraIssues.count { it.key.startsWith("$project-") } + 1}", fields)
        jiraIssues += issue
        respond(r.exchange, 201, JsonObject().apply { addProperty("id", (10000 + jiraIssues.size).toString()); addProperty("key", issue.key) })
    }

    /** Keeps the files of a multipart upload (name and size) on the issue; the tracker asks for its no-check header. */
    private fun addJiraAttachments(r: Request, key: String) {
        val issue = jiraIssues.firstOrNull { it.key == key }
                ?: return respond(r.exchange, 404, jiraErrors(JsonObject().apply { addProperty("issue", "Issue does not exist") }))
        if (r.exchange.requestHeaders.getFirst("X-Atlassian-Token") != "no-check") {
            return respond(r.exchange, 403, jiraErrors(JsonObject().apply { addProperty("token", "XSRF check failed") }))
        }
        val boundary = r.exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        val added = JsonArray()
        if (!boundary.isNullOrEmpty()) {
            String(r.body, Charsets.ISO_8859_1).split("--$boundary").forEach { part ->
                val name = Regex("filename=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1) ?: return@forEach
                val size = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").length
                issue.attachments[name] = size
                added.add(JsonObject().apply { addProperty("filename", name); addProperty("size", size) })
            }
        }
        respond(r.exchange, 200, added)
    }

    // --- what items link to

    /** An item's article page: its title and text, from the items held. */
    private fun article(r: Request, id: String) {
        val item = items.firstOrNull { it.id == id } ?: return respond(r.exchange, 404, "text/html", "<html><body>Not found</body></html>".toByteArray())
        val html = "<html><head><title>${item.json.str("title")}</title></head><body><h1>${item.json.str("title")}</h1><p>${item.json.str("excerptText") ?: ""}</p></body></html>"
        respond(r.exchange, 200, "text/html; charset=utf-8", html.toByteArray())
    }

    /**
     * The readable content of an article (`/v1/flipmag/content`, for a token this server issued): for an item held with
     * that source URL, its magazine page, else an error. A timestamp before the item was made asks for a copy not held.
     */
    private fun flipmagContent(r: Request) {
        if (tokens[r.q("access_token") ?: ""] == null) return json(r, error("invalid token"), 403)
        val item = items.firstOrNull { withServer(it.json.str("sourceURL") ?: "") == r.q("url") }
                ?: return json(r, error("cannot process url ${r.q("url")}"), 404)
        val timestamp = r.q("timestamp")?.toLongOrNull() ?: 0
        if (timestamp > 0 && timestamp / 1000 < (item.json.get("dateCreated")?.asLong ?: 0)) return json(r, error("page not cached"), 410)
        json(r, JsonObject().apply {
            add("content", JsonObject().apply {
                add("article", JsonObject().apply {
                    addProperty("magazine", "$baseUrl/v1/flipmag/magazine?id=" + URLEncoder.encode(item.id, "UTF-8"))
                    addProperty("url", withServer(item.json.str("sourceURL")!!))
                    addProperty("partnerId", item.json.str("sourceDomain"))
                })
            })
        })
    }

    /** An item's magazine page: its title, author and text, whose script tells the app its pages once laid out. */
    private fun flipmagMagazine(r: Request) {
        val item = items.firstOrNull { it.id == r.q("id") } ?: return respond(r.exchange, 404, "text/html", ByteArray(0))
        val html = "<html><body><h1>${item.json.str("title")}</h1><p>${item.json.str("authorDisplayName") ?: ""}</p>" +
                "<p>${item.json.str("excerptText") ?: ""}</p><script>var n=Math.max(1,Math.ceil(document.body.scrollHeight/window.innerHeight));" +
                "location.href='flipmag://update-pagecount?pageCount='+n;setTimeout(function(){location.href='flipmag:pagination-did-finish'},0);</script></body></html>"
        respond(r.exchange, 200, "text/html; charset=utf-8", html.toByteArray())
    }

    /** A placeholder image: one solid colour (from the name), 64x64 PNG. */
    private fun image(r: Request, name: String) {
        uploads[name]?.let { return respond(r.exchange, 200, "image/jpeg", it) }
        val rgb = name.hashCode() and 0xFFFFFF
        val img = java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 64) img.setRGB(x, y, rgb)
        val out = ByteArrayOutputStream()
        javax.imageio.ImageIO.write(img, "png", out)
        respond(r.exchange, 200, "image/png", out.toByteArray())
    }

    companion object {
        /** The most sections the home favorites hold (the app's `Favorites.MAX_FAVORITES`). */
        private const val MAX_FAVORITES = 8

        /** Starts a server on 127.0.0.1 (a free port) with the state of the given data folder. */
        @JvmStatic
        fun start(dataDir: File): ReplacementServer {
            require(dataDir.isDirectory) { "no data folder at ${dataDir.absolutePath}" }
            return ReplacementServer(dataDir).also { it.http.start() }
        }

        private fun JsonObject.str(name: String): String? = get(name)?.takeIf { it is JsonPrimitive }?.asString
    }

    // --- community groups and the account profile

    /** Joins (or leaves) the group of the magazine whose target is `target`; answers with the user's groups. */
    private fun community(r: Request, join: Boolean): JsonObject {
        val u = user(r.uid)
        val target = r.q("target")
        if (target == null || sections.values.none { it.magazineTarget == target }) return error("no such group: $target")
        if (join) u.groups += target else u.groups -= target
        return communities(u)
    }

    private fun communities(u: User): JsonObject = ok().apply {
        add("communities", JsonArray().apply {
            u.groups.forEach { target ->
                val t = sections.values.first { it.magazineTarget == target }
                add(JsonObject().apply {
                    addProperty("magazineTarget", target)
                    addProperty("remoteid", t.remoteid)
                    addProperty("title", t.title)
                })
            }
        })
    }

    /** The home favorites as the carousel reads them: the sections in order, the opted-out ones and the list's version. */
    private fun favorites(u: User): JsonObject = ok().apply {
        fun feedSection(remoteid: String): JsonObject = boardOf(remoteid)?.let { boardList(listOf(it)).getAsJsonArray("results")[0].asJsonObject } ?: JsonObject().apply {
            val t = sections[remoteid]
            addProperty("remoteid", remoteid)
            addProperty("title", t?.title ?: remoteid)
            addProperty("feedType", t?.json?.str("feedType") ?: "topic")
            addProperty("service", "flipboard")
        }
        add("results", JsonArray().apply { u.favorites.forEach { add(feedSection(it)) } })
        add("optOut", JsonObject().apply { add("feedSections", JsonArray().apply { u.favoriteOptOuts.forEach { add(feedSection(it)) } }) })
        addProperty("version", u.favoritesVersion)
    }

    /** Adds one section (`sectionId`) or several (`sections`) at the end; past eight the add is refused as full. */
    private fun addFavorites(r: Request): JsonObject {
        val u = user(r.uid)
        val adding = (r.form["sections"].orEmpty() + listOfNotNull(r.q("sectionId"))).filter { it !in u.favorites }
        if (u.favorites.size + adding.size > MAX_FAVORITES) {
            return error("the home favorites are full").apply { add("favorites", favorites(u)); addProperty("maxReached", true) }
        }
        u.favorites += adding
        u.favoriteOptOuts -= adding.toSet()
        u.favoritesVersion++
        return favorites(u)
    }

    /** Applies [change] to the user's favorites; a change that took moves the list's version on. */
    private fun changeFavorites(r: Request, change: (User) -> Boolean): JsonObject {
        val u = user(r.uid)
        if (change(u)) u.favoritesVersion++
        return favorites(u)
    }

    /** The remote id a favorites request names a section by: a board may be named by its own id (`flipboard/board%2F<boardId>`). */
    private fun favoriteId(id: String): String = if (id in customBoards) "flipboard/board%2F$id" else id

    private fun moveFavorite(u: User, from: Int?, to: Int?): Boolean {
        if (from == null || to == null || from !in u.favorites.indices || to !in u.favorites.indices) return false
        u.favorites.add(to, u.favorites.removeAt(from))
        return true
    }

    /** Saves the name and bio the user gave (a field left out keeps its value). */
    private fun updateProfile(r: Request): JsonObject {
        val u = user(r.uid)
        r.q("realName")?.let { u.realName = it }
        r.q("description")?.let { u.description = it }
        r.q("image")?.let { u.image = it.ifEmpty { null } }
        return ok().apply { addProperty("userid", u.uid.toLongOrNull() ?: 0) }
    }


    /** Makes a magazine of the user (title, description, "public" or "private") and answers with it. */
    private fun createMagazine(r: Request): JsonObject {
        val u = user(r.uid)
        val title = r.q("title")?.takeIf { it.isNotBlank() } ?: return error("a magazine needs a title")
        val target = (sections.values.mapNotNull { it.magazineTarget?.toLongOrNull() }.maxOrNull() ?: 0L).plus(1).toString()
        val json = JsonObject().apply {
            addProperty("remoteid", "flipboard/magazine%2F$target")
            addProperty("magazineTarget", target)
            addProperty("title", title)
            r.q("description")?.let { addProperty("description", it) }
            addProperty("magazineVisibility", if (r.q("magazineVisibility") == "private") "private" else "public")
            addProperty("feedType", "magazine")
            addProperty("service", "flipboard")
            addProperty("owner", u.uid)
        }
        sections[json.str("remoteid")!!] = Topic(json)
        return ok().apply { add("magazine", json) }
    }

    /** Puts the magazine moved right after the anchor magazine (first when there is no anchor). */
    private fun moveMagazine(moveId: String?, anchorId: String?): JsonObject {
        val moved = magazine(moveId) ?: return error("no such magazine")
        val rest = sections.values.filter { it !== moved }
        val at = if (anchorId == null) 0 else rest.indexOf(magazine(target = anchorId) ?: return error("no such magazine")) + 1
        sections.clear()
        (rest.take(at) + moved + rest.drop(at)).forEach { sections[it.remoteid] = it }
        return ok()
    }

    // --- account pages, blocked users

    /** The user's accounts: the Flipboard one, then the connected services (without their lists). */
    private fun userInfo(u: User) = ok().apply {
        addProperty("userid", u.uid.toLongOrNull() ?: 0)
        add("myServices", JsonArray().apply {
            add(flipboardAccount(u))
            u.services.values.forEach { sv -> add(sv.deepCopy().apply { remove("sections") }) }
        })
    }

    /** A page of a connected service's sections; page key "getMyLists?service=<id>" lists the user's lists there. */
    private fun sectionList(u: User, pageKey: String?): JsonObject {
        val service = pageKey?.takeIf { it.startsWith("getMyLists?") }?.substringAfter("service=")
        val sv = u.services[service] ?: return error("no such page: $pageKey")
        return ok().apply {
            add("items", JsonArray().apply {
                sv.getAsJsonArray("sections")?.forEach { sec -> add(sec.asJsonObject.deepCopy().apply { addProperty("service", service) }) }
            })
        }
    }

    /** The user's Flipboard account as the app lists it among the user's services. */
    private fun flipboardAccount(u: User) = JsonObject().apply {
        addProperty("service", "flipboard")
        addProperty("userid", u.uid)
        addProperty("screenname", u.username)
        addProperty("name", u.name)
        addProperty("email", u.email)
        addProperty("confirmedEmail", u.confirmedEmail)
        u.image?.let { add("profileImage", imageJson(it)) }
    }

    /** An image of the given URL, in each size the app reads. */
    private fun imageJson(url: String) = JsonObject().apply { listOf("smallURL", "mediumURL", "largeURL").forEach { addProperty(it, url) } }

    /** A new password replaces the user's when the current one is given right and the new one is long enough. */
    private fun changePassword(r: Request): JsonObject {
        val u = user(r.uid)
        if (u.password == null || u.password != r.q("password")) return error("The password you entered is incorrect.", 1101)
        val newPassword = r.q("newPassword").orEmpty()
        if (newPassword.length < 6) return error("The new password must have at least 6 characters.", 1102)
        u.password = newPassword
        return ok()
    }

    /** A new e-mail address for the account, when the password is right and no other account has it. */
    private fun updateAccount(r: Request): JsonObject {
        val u = user(r.uid)
        if (u.password == null || u.password != r.q("password")) return error("The password you entered is incorrect.", 1101)
        val email = r.q("email")?.trim().orEmpty()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) return error("That is not a valid e-mail address.", 1104)
        if (users.values.any { it !== u && it.email.equals(email, ignoreCase = true) }) return error("That e-mail address is already in use.", 1103)
        u.email = email
        return ok().apply {
            addProperty("userid", u.uid.toLongOrNull() ?: 0)
            add("myServices", JsonArray().apply { add(flipboardAccount(u)) })
        }
    }

    /** The users [u] blocked, as section links of their profiles. */
    /** The users who follow the user, as profile links (one page: no further page key). */
    private fun followers(u: User) = ok().apply {
        add("items", JsonArray().apply {
            u.followers.mapNotNull { users[it] }.forEach { f ->
                add(JsonObject().apply {
                    addProperty("remoteid", "flipboard/user%2F${f.uid}")
                    addProperty("feedType", "profile")
                    addProperty("service", "flipboard")
                    addProperty("userID", f.uid)
                    addProperty("title", f.name)
                    addProperty("description", f.username?.let { "@$it" })
                })
            }
        })
    }

    private fun blocks(u: User) = ok().apply {
        add("items", JsonArray().apply {
            u.blocked.forEach { id ->
                add(JsonObject().apply {
                    addProperty("type", "author")
                    addProperty("service", "flipboard")
                    addProperty("userID", id)
                    addProperty("title", users[id]?.name ?: id)
                    addProperty("remoteid", "flipboard/user%2F$id")
                })
            }
        })
    }

    private fun unblock(r: Request): JsonObject {
        if (r.q("service") != "flipboard") return error("unknown service")
        user(r.uid).blocked.removeAll(r.qs("serviceUserid").toSet())
        return ok()
    }

    /** The uids the user blocked, as the server holds them. */
    fun blockedBy(uid: String): List<String> = synchronized(lock) { user(uid).blocked.toList() }

    /** The user's password and e-mail address, as the server holds them. */
    fun passwordOf(uid: String): String? = synchronized(lock) { user(uid).password }
    fun emailOf(uid: String): String? = synchronized(lock) { user(uid).email }

    /** The state data the app last put for the user (mutes, push settings, ...). */
    fun stateOf(uid: String): JsonObject? = synchronized(lock) { user(uid).stateData?.deepCopy() }

    // --- user comms, unfollows, unread notifications, deletes, related sections, service sign-in, uploads, bookmarks,
    //     "less like this", comment votes, group members

    /** The user comms (`edus.json`) asked for by id (`edu_id`, repeated); all of them when none is named. */
    private fun userComms(ids: List<String>) = ok().apply {
        add("results", JsonArray().apply { userCommsData.filter { ids.isEmpty() || it.str("id") in ids }.forEach { add(it.deepCopy()) } })
    }

    /** The user stops following the users named (`serviceUserid`): they lose the user among their followers. */
    private fun unfollow(r: Request): JsonObject {
        if (r.q("service") != "flipboard") return error("unknown service")
        val ids = r.qs("serviceUserid")
        if (ids.isEmpty() || ids.any { it !in users }) return error("no such user: $ids")
        ids.forEach { users.getValue(it).followers -= r.uid }
        return ok()
    }

    /** The user's unread notifications (those whose `recipient` is the user): those by others made after the user last read them (`notificationsReadAt`). */
    private fun unreadCount(u: User) = ok().apply {
        val unread = itemsOf("auth/flipboard/curator/notifications/tab/activity")
                .count { it.json.str("recipient") == u.uid && it.json.str("userid") != u.uid && (it.json.get("dateCreated")?.asLong ?: 0) > (notificationsReadAt[u.uid] ?: 0) }
        add("unreadCounts", JsonObject().apply { addProperty("auth/flipboard/curator/notifications/tab/home", unread) })
    }

    /** Deletes the owner's magazine of `target` with its items: it is gone from later magazine lists. */
    private fun destroyMagazine(r: Request): JsonObject {
        val magazine = magazine(r.q("target")) ?: return error("no such magazine: ${r.q("target")}")
        if (magazine.owner != r.uid) return error("not your magazine")
        sections.remove(magazine.remoteid)
        items.removeAll { it.sectionId == magazine.remoteid }
        return ok()
    }

    /** Deletes the user's boards named (`boardId`, repeated); a board that is not the user's is refused. */
    private fun deleteBoards(r: Request): JsonObject {
        val ids = r.qs("boardId")
        if (ids.isEmpty() || ids.any { customBoards[it]?.str("owner") != r.uid }) return error("no such board of yours: $ids")
        ids.forEach { customBoards.remove(it) }
        return ok()
    }

    /**
     * The sections related to a section (its `related` remote ids; for a board, its root topic's) that [keep] takes, as
     * one group titled with that section's title; its links go under [listName]. No group when the section is unknown or has none.
     */
    private fun relatedGroups(remoteid: String?, listName: String, keep: (Topic) -> Boolean) = JsonArray().apply {
        val id = boardOf(remoteid)?.str("rootTopic") ?: remoteid
        val section = sections[id ?: ""] ?: sections[id?.removePrefix("auth/") ?: ""] ?: return@apply
        val related = section.json.getAsJsonArray("related")?.mapNotNull { sections[it.asString] }?.filter(keep).orEmpty()
        if (related.isNotEmpty()) add(JsonObject().apply {
            addProperty("title", section.title)
            add(listName, topicInfos(related).onEach { link ->
                val t = sections.getValue(link.asJsonObject.str("remoteid")!!)
                link.asJsonObject.addProperty("description", t.json.str("description"))
                t.json.str("image")?.let { link.asJsonObject.add("image", JsonObject().apply { addProperty("smallURL", it); addProperty("mediumURL", it) }) }
            })
        })
    }

    /** Sends the account's e-mail confirmation again (kept in [confirmationsSent]); an account without an address is refused. */
    private fun resendConfirmation(u: User): JsonObject {
        val email = u.email ?: return error("The account has no e-mail address.")
        confirmationsSent += email
        return ok()
    }

    /**
     * Signs the user in to another service (`loginService`) by its user name and password: an account of the user's
     * `serviceLogins` with that screen name and password becomes one of the user's services.
     */
    private fun serviceLogin(r: Request): JsonObject {
        val u = user(r.uid)
        val account = serviceLogins[u.uid].orEmpty().firstOrNull {
            it.str("service") == r.q("loginService") && it.str("screenname") == r.q("username") && it.str("password") == r.q("password")
        } ?: return error("The username or password you entered is incorrect.", 1101)
        u.services[account.str("service")!!] = account.deepCopy().apply { remove("password") }
        return userInfo(u)
    }

    /** Keeps the image posted (its bytes) at the URL reserved for it, which then serves it; answers that URL. */
    private fun uploadReservedImage(r: Request): JsonObject {
        val url = r.q("reserved")?.takeIf { it.startsWith("$baseUrl/uploaded/") } ?: return error("no reserved url")
        if (r.body.isEmpty()) return error("no image")
        uploadedImages[url] = r.body
        return ok().apply { addProperty("result", url) }
    }

    /** Saves (or with [add] false takes back) the item `oid` among the user's bookmarks. */
    private fun bookmark(r: Request, add: Boolean): JsonObject {
        val oid = r.q("oid") ?: return error("no item")
        val bookmarks = userBookmarks.getOrPut(r.uid) { LinkedHashSet() }
        if (add) bookmarks += oid else bookmarks -= oid
        return ok()
    }

    /** "Less like this": keeps the entity (`type`:`entity`) among the user's negative preferences; `undo` takes it back. */
    private fun negativePreference(r: Request): JsonObject {
        val entity = r.q("entity")?.takeIf { it.isNotEmpty() } ?: return error("no entity")
        val key = "${r.q("type")}:$entity"
        val preferences = userNegativePreferences.getOrPut(r.uid) { LinkedHashSet() }
        if (r.q("undo") == "true") preferences -= key else preferences += key
        return ok()
    }

    /** The user's vote (up, down, none) on the comment `oid`; a comment that is not held is refused. */
    private fun vote(r: Request): JsonObject {
        val id = r.q("oid") ?: return error("no comment")
        val known = activity.values.flatten().any { c -> c.str("id") == id || c.getAsJsonArray("referredByItems")?.any { it.asJsonObject.str("id") == id } == true }
        if (!known) return error("no such comment: $id")
        val votes = commentVotes.getOrPut(id) { HashMap() }
        when (r.q("vote")) {
            "up" -> votes[r.uid] = 1
            "down" -> votes[r.uid] = -1
            "none" -> votes.remove(r.uid)
            else -> return error("no such vote: ${r.q("vote")}")
        }
        return ok()
    }

    /**
     * The members of the group of magazine `target` (the users who joined it), or with `filter=experts` its owner and
     * contributors, a page (`limit`) at a time from `pageKey`.
     */
    private fun groupMembers(r: Request): JsonObject {
        val target = r.q("target")
        val magazine = magazine(target) ?: return error("no such group: $target")
        val uids = if (r.q("filter") == "experts") (listOfNotNull(magazine.owner) + magazine.contributors).distinct()
                else users.values.filter { target in it.groups }.map { it.uid }
        val from = r.q("pageKey")?.toIntOrNull() ?: 0
        val until = minOf(uids.size, from + (r.q("limit")?.toIntOrNull() ?: uids.size))
        return ok().apply {
            add("contributors", JsonArray().apply {
                uids.subList(minOf(from, until), until).forEach { uid -> add(contributor(uid)) }
            })
            if (until < uids.size) addProperty("pageKey", until.toString())
        }
    }

    /** The items the user bookmarked, the user's negative preferences ("type:entity") and a comment's vote count. */
    fun bookmarksOf(uid: String): List<String> = synchronized(lock) { userBookmarks[uid].orEmpty().toList() }
    fun negativePreferencesOf(uid: String): List<String> = synchronized(lock) { userNegativePreferences[uid].orEmpty().toList() }
    fun votesOn(commentId: String): Int = synchronized(lock) { commentVotes[commentId]?.values?.sum() ?: 0 }

    /** The followers (uids) of a user, and whether an image was uploaded at the URL. */
    fun followersOf(uid: String): List<String> = synchronized(lock) { user(uid).followers.toList() }
    fun hasUploaded(url: String): Boolean = synchronized(lock) { url in uploadedImages }
}
