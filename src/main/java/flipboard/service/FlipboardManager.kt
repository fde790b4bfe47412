package flipboard.service

import app.notify.FcmRegistrar

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.content.res.AssetManager
import android.graphics.Typeface
import android.os.Handler
import androidx.core.content.pm.PackageInfoCompat
import io.reactivex.rxjava3.schedulers.Schedulers
import com.google.firebase.analytics.FirebaseAnalytics
import app.json.JsonHelper
import flipboard.io.NetworkManager
import java.util.Timer
import java.util.UUID
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The app-wide hub: the application context, the main-thread handler and the thread helpers.
 * The one instance is created by the Application (AppModule.provideFlipboardManager) on the main
 * thread and is reachable from everywhere as FlipboardManager.instance.
 */
class FlipboardManager(
    val context: Context,
    val handler: Handler,
    private val mainThread: Thread,
) {
    init {
        instance = this
    }

    val appContext: Context
        get() = context

    /**
     * The app's settings preferences (the same file as PreferencesStore.getSettingsPreferences()).
     */
    val prefs: SharedPreferences
        get() = settingsPreferences

    /**
     * This install's device id: made once, kept in the no-backup preferences so a restored backup
     * on another device does not carry it over.
     */
    val udid: String by lazy {
        noBackupPreferences.getString("udid", null) ?: UUID.randomUUID().toString().also {
            noBackupPreferences.edit().putString("udid", it).apply()
        }
    }

    /**
     * True until the first-launch flow ends with markFirstLaunchDone().
     */
    val isFirstLaunch: Boolean
        get() = !prefs.getBoolean("first_launch_done", false)

    /** Marks [items] of [section] read: the newest one's time is kept as the section's read marker. */
    fun markItemsRead(section: Section, items: List<flipboard.model.FeedItem>) {
        val newest = items.maxOfOrNull { it.dateCreated } ?: return
        prefs.edit().putLong("items_read_until_" + section.remoteId, newest).apply()
    }

    fun markFirstLaunchDone() {
        prefs.edit().putBoolean("first_launch_done", true).apply()
    }

    /**
     * Tablet layouts are used from a smallest screen width of 600dp.
     */
    val isTablet: Boolean
        get() = context.resources.configuration.smallestScreenWidthDp >= 600 ||
            (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE

    val isPhone: Boolean
        get() = !isTablet

    /**
     * Internal builds are the debuggable ones; they show the debug and internal tools.
     */
    val isInternalBuild: Boolean
        get() = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    val fontRegular: Typeface by lazy { Typeface.create("sans-serif", Typeface.NORMAL) }
    val fontBold: Typeface by lazy { Typeface.create("sans-serif", Typeface.BOLD) }
    val fontBoldNormal: Typeface
        get() = fontBold
    val fontLight: Typeface by lazy { Typeface.create("sans-serif-light", Typeface.NORMAL) }
    val fontMedium: Typeface by lazy { Typeface.create("sans-serif-medium", Typeface.NORMAL) }
    val fontBlack: Typeface by lazy { Typeface.create("sans-serif-black", Typeface.NORMAL) }
    val fontSerifSemibold: Typeface by lazy { Typeface.create(Typeface.SERIF, Typeface.BOLD) }

    /**
     * The app font for a fontweight name from the layouts; unknown names and null give the regular
     * font.
     */
    fun getFontByName(name: String?): Typeface = when (name) {
        "bold" -> fontBold
        "light" -> fontLight
        "medium" -> fontMedium
        "black" -> fontBlack
        else -> fontRegular
    }

    /** The font of a [weight] name (as [getFontByName]) in a family [type]: "serif", else sans-serif. */
    fun getFontByWeight(weight: String, type: String): Typeface =
        if (type == "serif") Typeface.create(Typeface.SERIF, getFontByName(weight).style) else getFontByName(weight)

    fun isOnMainThread(): Boolean = Thread.currentThread() === mainThread

    /**
     * Runs right away when called on the main thread, else posts to the main Looper.
     */
    fun runOnMain(runnable: Runnable) {
        if (isOnMainThread()) runnable.run() else handler.post(runnable)
    }

    fun runOnMainFunction(function: () -> Unit) = runOnMain(Runnable(function))

    fun runOnUiThread(function: () -> Unit) = runOnMain(Runnable(function))

    /**
     * Always posts to the main Looper, also when called on the main thread, so the function runs
     * after the current main-thread work.
     */
    fun postRunnable(runnable: Runnable) {
        handler.post(runnable)
    }

    fun postOnMainThread(function: () -> Unit) = postRunnable(Runnable(function))

    fun postFunction(function: () -> Unit) = postRunnable(Runnable(function))

    fun postDelayed(delayMillis: Long, function: () -> Unit) {
        handler.postDelayed(function, delayMillis)
    }

    fun postDelayedFunction(delayMillis: Long, function: () -> Unit) = postDelayed(delayMillis, function)

    /**
     * Lets go of a section that a screen opened without following it ([item]: the item it was opened
     * from, if any): the user's cache of unfollowed sections drops it, a followed section stays.
     */
    fun detachSection(section: Section?, item: flipboard.model.FeedItem?) {
        section?.let { currentUser.removeHiddenSection(it) }
    }

    fun runDelayedFunctionLater(delayMillis: Long, function: () -> Unit) = postDelayed(delayMillis, function)

    /**
     * Runs off the main thread, on the IO scheduler.
     */
    fun subscribeRunnable(runnable: Runnable) {
        runInBackground(runnable)
    }

    fun runOnIo(function: () -> Unit) = runInBackground(Runnable(function))

    /**
     * Connectivity, data restrictions and the shared HTTP client.
     */
    val networkManager: NetworkManager by lazy { NetworkManager(context) }

    private val socialItemStore = SocialItemStore()

    /** Items handed to the app outside a feed, by social id. */
    fun getSocialItemStore(): SocialItemStore = socialItemStore

    /**
     * Runs scheduled work (user state uploads, remote file refreshes) on its own daemon thread.
     */
    val timer: Timer by lazy { Timer("FlipboardManager", true) }

    private val userDatabase: UserDatabaseHelper by lazy { UserDatabaseHelper(context) }

    /**
     * Runs handler against table of the user database, on the calling thread. Work on the
     * database is done one handler at a time; with inTransaction the handler's writes are
     * committed together, or not at all when it throws.
     */
    fun queryTableInternal(table: String, inTransaction: Boolean, handler: DatabaseHandler) {
        synchronized(userDatabase) {
            val db = userDatabase.writableDatabase
            if (inTransaction) {
                db.beginTransaction()
            }
            try {
                handler.run(db, table)
                if (inTransaction) {
                    db.setTransactionSuccessful()
                }
            } finally {
                if (inTransaction) {
                    db.endTransaction()
                }
            }
        }
    }

    fun queryTable(table: String, handler: DatabaseHandler) = queryTableInternal(table, false, handler)

    /**
     * Runs runnable off the main thread once delayMillis have passed.
     */
    fun runDelayed(delayMillis: Long, runnable: Runnable) {
        Schedulers.io().scheduleDirect(runnable, delayMillis, TimeUnit.MILLISECONDS)
    }

    /**
     * "tablet" or "phone": the idiom config.json keys its device-specific values by.
     */
    val deviceMode: String
        get() = if (isTablet) "tablet" else "phone"

    val assets: AssetManager
        get() = context.assets

    /**
     * How old a downloaded remote file (config.json, services.json...) may get before it is
     * fetched again.
     */
    val refetchInterval: Long = TimeUnit.HOURS.toMillis(1)

    /**
     * Where the downloaded remote files are kept.
     */
    val sharedDir: File by lazy { File(context.filesDir, "shared").apply { mkdirs() } }

    /**
     * The trending search terms last handed over by the server, shown under the recent searches
     * of the search screen; empty until a list has been set.
     */
    @Volatile
    var trendingSearches: List<String> = emptyList()

    val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(context) }

    val lazyContext: Context
        get() = context

    /**
     * The JSON asset name read into a type, or null when there is no such asset or it does not
     * parse.
     */
    fun <T> loadAsset(context: Context, name: String, type: Class<T>): T? = try {
        context.assets.open(name).use { JsonHelper.fromJson(it, type) }
    } catch (e: Exception) {
        null
    }

    /**
     * Whether this app is Briefing (the "boxer" app, package flipboard.boxer.*) rather than
     * Flipboard.
     */
    val isBoxerApp: Boolean
        get() = context.packageName.startsWith("flipboard.boxer")

    /**
     * In Briefing a user without a Flipboard account stays local: its changes are not synced
     * until it signs in.
     */
    fun isLocalMode(): Boolean = isBoxerApp

    /**
     * The installed app's version name ("4.2.1") and version code, as the package manager has them.
     */
    /** How the app names itself to web pages ("Flipboard/<version>"), the device's model and its Android version. */
    val userAgent: String get() = "Flipboard/$versionName"
    val deviceModel: String get() = android.os.Build.MODEL
    val osVersion: String get() = android.os.Build.VERSION.RELEASE

    val versionName: String by lazy {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    val buildNumber: Long by lazy {
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
    }

    /**
     * The screen's density (pixels per dp).
     */
    val screenDensity: Float
        get() = context.resources.displayMetrics.density

    private var currentLaunchSource: String? = null

    /**
     * What started this run of the app ("app_icon", "widget", ...), as launch usage events report it.
     */
    fun setLaunchSource(source: String?) {
        currentLaunchSource = source
    }

    /** Tuning the topics of a feed ("show less" of a topic) is offered in English only. */
    val isTopicLocaleSupported: Boolean
        get() = app.di.LocaleOverride.isEnglishLocale()

    /**
     * This install's tracking id: made once and kept in the settings preferences, next to the udid.
     */
    val tuuid: String by lazy {
        prefs.getString("tuuid", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("tuuid", it).apply()
        }
    }

    /**
     * The two home screens: the carousel of feeds, or the table of contents.
     */
    enum class HomeLayout {
        HOME_CAROUSEL,
        TABLE_OF_CONTENTS,
    }

    /**
     * Tablets open on the table of contents, phones on the carousel.
     */
    val homeLayout: HomeLayout
        get() = if (isTablet) HomeLayout.TABLE_OF_CONTENTS else HomeLayout.HOME_CAROUSEL

    /**
     * The layouts need a screen of at least 320dp on its smaller side.
     */
    fun isLayoutSupported(): Boolean = context.resources.configuration.smallestScreenWidthDp >= 320

    /**
     * Branch deep-link attribution, given by the app's setup; without it Branch counts as off.
     */
    var branchProvider: branch.BranchProvider? = null

    val isBranchEnabled: Boolean
        get() = branchProvider?.isActive == true

    @Volatile
    private var loading = false

    /**
     * True while the sign-in or first-launch flow is still loading the user's content.
     */
    val isLoading: Boolean
        get() = loading

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    /**
     * Storage and memory of the device, for crash and issue reports.
     */
    val storageInfo: String
        get() {
            val mb = 1024L * 1024L
            val dir = context.filesDir
            val runtime = Runtime.getRuntime()
            return "Android ${android.os.Build.VERSION.RELEASE} (${android.os.Build.MODEL}), " +
                "storage ${dir.usableSpace / mb}MB free of ${dir.totalSpace / mb}MB, " +
                "memory ${runtime.freeMemory() / mb}MB free of ${runtime.maxMemory() / mb}MB"
        }

    /**
     * The screen's size in pixels, density and idiom, for crash and issue reports.
     */
    val screenInfo: String
        get() = with(context.resources.displayMetrics) { "${widthPixels}x$heightPixels, density=$density, $deviceMode" }

    /**
     * What the app did lately (screens, network requests), sent along with crash and issue reports.
     */
    val crashInfo: CrashInfo = CrashInfo()

    /** Whether ads were turned off in the settings ("Enable ads"); they are on by default. */
    fun areAdsDisabled(): Boolean = !settingsPreferences.getBoolean("pref_key_enable_ads", true)

    // The server: its API clients, its files and the services configuration.
    /**
     * The client of the main API (the server behind FlapBaseUrlSettings.baseUrl).
     */
    val apiClient: FlipboardApiService by lazy { FlipboardApiService() }

    val flapClient: FlipboardApiService
        get() = apiClient

    /** The older client of the same API (requests built by hand, answered to callbacks). */
    val flap: Flap by lazy { Flap(appContext) }

    private val remoteFetchers = HashMap<String, CachedRemoteFile>()

    /**
     * The local copy of the server file [name] (config.json, services.json, ...), one per name; on
     * first use it checks the server for a newer copy.
     */
    fun getRemoteFetcher(name: String): CachedRemoteFile {
        var created = false
        val file = synchronized(remoteFetchers) { remoteFetchers.getOrPut(name) { created = true; CachedRemoteFile(name) } }
        // Checked once it is in the map: the check builds the API client, whose setup reads config.json through here.
        if (created) file.checkForUpdate()
        return file
    }

    /** The local copy of the server file [name], with [listener] told of its content now (if ready) and on each update. */
    fun fetchRemote(name: String, listener: CachedRemoteFile.Listener): CachedRemoteFile =
        getRemoteFetcher(name).also { it.addListener(listener) }

    /**
     * Asks the server for the commentary of the items with these social ids, on io; onResult hears
     * the reply. A failed request is logged and onResult is not called.
     */
    fun fetchCommentary(socialIds: List<String>, onResult: (flipboard.model.CommentaryResult<flipboard.model.FeedItem>) -> Unit) {
        apiClient.flapNetwork.commentary(socialIds, false)
            .subscribeOn(Schedulers.io())
            .subscribe({ onResult(it) }, { flipboard.util.Logger.MAIN.error(it) })
    }

    /** Fetches [item]'s commentary (its like, comment and share counts) and gives it to the item, whose observers hear of it. */
    fun fetchCommentary(item: flipboard.model.FeedItem) {
        val socialId = item.socialActivityId ?: return
        fetchCommentary(listOf(socialId)) { result ->
            result.items?.firstOrNull { it.id == socialId }?.let {
                item.commentaryFetchedAt = System.currentTimeMillis()
                item.setNewCommentary(it, true)
            }
        }
    }

    /** The service of the services configuration with this id, if it is enabled. */
    fun getConfigService(serviceId: String?): flipboard.model.ConfigService? =
        serviceId?.let { ConfigServiceRegistry.getServicesById()[it] }

    /** The service with this id, else the "flipboard" service, else a service known only by its id. */
    /** The enabled service whose content comes from [domain] (its contentDomainURLs name it), if any. */
    fun getConfigServiceFromDomain(domain: String?): flipboard.model.ConfigService? =
        domain?.let { ConfigServiceRegistry.getServicesByContentDomain()[it] }

    fun getConfigServiceOrDefault(serviceId: String?): flipboard.model.ConfigService =
        getConfigService(serviceId) ?: getConfigService("flipboard")
            ?: flipboard.model.ConfigService().apply { id = serviceId }

    fun hasConfigService(serviceId: String?): Boolean = getConfigService(serviceId) != null

    /** The icon URL of the service with this id. */
    fun getServiceIcon(serviceId: String?): String? = getConfigService(serviceId)?.icon

    // The current user.
    private val userLock = Any()

    @Volatile
    private var currentUserOrNull: UserSession? = null

    /**
     * The user the app runs for: the one signed in, or the anonymous user (uid "0"). Made on first
     * use for the uid kept in prefs "uid"; it loads its sections from the local database.
     * switchUser and logout replace it.
     */
    val currentUser: UserSession
        get() = currentUserOrNull ?: synchronized(userLock) {
            currentUserOrNull ?: UserSession(prefs.getString("uid", null) ?: "0").also {
                currentUserOrNull = it
                applyPushSettings(it)
            }
        }

    val user: UserSession
        get() = currentUser

    /** The same user, under the name the older table of contents reads: the list of its sections. */
    val sectionList: UserSession
        get() = currentUser

    /** The same user, under the name the home carousel reads. */
    val userSession: UserSession
        get() = currentUser

    val isLoggedIn: Boolean
        get() = currentUser.hasUid()

    /**
     * Makes newUser the current user and keeps its uid in prefs "uid", so the next start comes back
     * to it. Listeners of the section list hear that the sections were replaced as a whole.
     */
    fun switchUser(newUser: UserSession) {
        val old = synchronized(userLock) {
            currentUserOrNull.also { currentUserOrNull = newUser }
        }
        prefs.edit().putString("uid", newUser.uid ?: "0").apply()
        if (old !== newUser) {
            // A change of the old user that was not sent yet goes out now, under its own uid.
            old?.flushPendingSync()
            // The home favorites kept on this device are the old user's: the new user's are fetched in full.
            flipboard.io.Favorites.clearFavorites()
            applyPushSettings(newUser)
            SocialService.scopeEvents.post(FeedSectionsEvent(newUser))
            // A signed-in user's unread notifications are asked for, as SocialService.setUid does for a new uid.
            newUser.refreshUnreadCount()
        }
    }

    /**
     * The anonymous user got a uid by signing in (SocialService.setUid): keep it as the current
     * user's uid, or make that user current.
     */
    fun userLoggedIn(user: UserSession) {
        if (currentUserOrNull === user) {
            prefs.edit().putString("uid", user.uid).apply()
        } else {
            switchUser(user)
        }
    }

    /**
     * Signs in the user of a successful login reply: a new session for its uid with the reply's
     * accounts and magazines becomes current, then its state is synced; callback hears how that
     * sync ends.
     */
    fun loginUser(info: flipboard.model.UserInfo, callback: com.flipboard.util.Observer<SocialService, SocialService.SyncStatus, Any?>) {
        val userInfo = info.get()
        val newUser = UserSession(userInfo.userid.toString())
        newUser.apEligible = userInfo.apEligible
        newUser.apEnabled = userInfo.apEnabled
        newUser.privateProfile = userInfo.privateProfile
        newUser.updateServices(userInfo.myServices)
        newUser.setMagazines(userInfo.magazines)
        switchUser(newUser)
        newUser.fetchMagazines()
        newUser.syncUserStateWithCallback(callback)
    }

    /**
     * Back to the anonymous user (uid "0") with the sections it keeps on this device. The signed-out
     * user's sections stay stored under its uid.
     */
    fun logout() {
        // The server is told of the sign-out, naming the user who signs out (the request runs after the switch below).
        apiClient.flapNetwork.logout(currentUser.uid).subscribeOn(Schedulers.io()).subscribe(app.rx.LoggingDisposableObserver())
        switchUser(UserSession("0"))
    }

    /** Signs out (see [logout]) and starts the app again at its launcher, in a task of its own. */
    fun logoutWithActivity(activity: android.app.Activity?) {
        logout()
        activity?.startActivity(
            android.content.Intent(activity, flipboard.boxer.gui.LaunchActivity::class.java)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
    }

    /**
     * Signs the user out of a connected service: the server drops the service from the user's
     * accounts, and its account goes from this device.
     */
    fun unlinkService(serviceId: String) {
        flap.removeService(currentUser, serviceId)
        currentUser.findAccountByService(serviceId)?.let { currentUser.removeAccounts(listOf(it)) }
    }

    /** Whether a finger is on the screen of one of the app's activities. */
    fun isTouching(): Boolean = flipboard.activities.FlipboardActivity.isTouching

    /** The app's text for a name the server sends (the string resource of that name, lower-cased), else the name. */
    fun translateString(name: String): String {
        val id = appContext.resources.getIdentifier(name.lowercase(java.util.Locale.ROOT), "string", appContext.packageName)
        return if (id != 0) appContext.getString(id) else name
    }

    /**
     * The server asked to reset the user (a "resetUser" item or reply): the user is signed out here.
     */
    fun resetUserByFlap() {
        SocialService.logger.info("user reset by the server")
        logout()
    }

    /**
     * Fetches the items of sections (added or newly followed ones) now.
     */
    fun refreshSections(sections: List<Section>) {
        FeedRefresher.refreshSections(sections, false, false)
    }

    /**
     * The push settings the current user keeps in its synced state apply to this device: with every
     * kind of notification turned off, Flipboard messages are not shown as local notifications.
     */
    fun applyPushSettings(user: UserSession) {
        val current = currentUserOrNull
        if (current != null && current !== user) {
            return
        }
        val settings = user.getPushNotificationSettings() ?: return
        FcmRegistrar.setSuppressLocalNotifications(settings.isNotEmpty() && !settings.containsValue(true))
    }

    /** Where the user last came into the app from (a push, a card, the launcher), for the screen opened next. */
    var navFrom: String? = null

    /** A relogin dialog is on screen or its login is under way; a second relogin request is dropped meanwhile. */
    var isReloggingIn = false

    /** How many times the app has started; the Application counts each start with [countLaunch]. */
    val launchCount: Int
        get() = prefs.getInt("launch_count", 0)

    fun countLaunch() {
        prefs.edit().putInt("launch_count", launchCount + 1).apply()
    }

    // The section feed list's members.
    /** Large screens (tablets) show the feed list at a capped width, centred on a letterbox. */
    fun isLargeScreen(): Boolean = isTablet

    /** Briefing (this app): leaving a single item just closes it, with no Flipboard home to go to. */
    fun isBriefingPlus(): Boolean = isBoxerApp

    /** Fetches the pictures of the items about to come on screen, so they show at once. */
    val itemPrefetcher: ItemPrefetcher by lazy { ItemPrefetcher(context) }

    /**
     * The invitation to follow a topic ([params]): a share of the topic's page, signed by the
     * inviting account, offered through the system share sheet.
     */
    fun createBranchIntent(context: Context, params: items.FollowParams): kotlinx.coroutines.flow.Flow<android.content.Intent>? {
        val link = params.sourceUrl ?: return null
        val send = android.content.Intent(android.content.Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(android.content.Intent.EXTRA_SUBJECT, params.title)
            .putExtra(android.content.Intent.EXTRA_TEXT, "${params.userName ?: params.service}: ${params.title} $link")
        return kotlinx.coroutines.flow.flowOf(android.content.Intent.createChooser(send, params.title).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    // The section screen's members.
    /** Sections flip sideways beside a page scrubber on tablets held in landscape; elsewhere they flip up and down. */
    val useScrubberLayout: Boolean
        get() = isTablet && context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /** On while a page flip runs: a tap that ends a flip opens no item. */
    @Volatile
    var ignoreClicks = false

    /** Whether a page flip is under way (while it runs, clicks are ignored). */
    fun isTransitioning(): Boolean = ignoreClicks

    /** The client of the issue tracker that the internal tools and issue reports talk to. */
    val jiraClient: flipboard.jira.JiraClient by lazy { flipboard.jira.JiraClient() }

    companion object {
        /**
         * Set by the constructor. Java reads it with getInstance().
         */
        @get:JvmName("instanceProperty")
        lateinit var instance: FlipboardManager
            private set

        @JvmStatic
        fun getInstance(): FlipboardManager = instance

        @JvmStatic
        fun getInstance2(): FlipboardManager = instance

        @JvmStatic
        fun instance(): FlipboardManager = instance

        @JvmStatic
        fun runInBackground(runnable: Runnable) {
            Schedulers.io().scheduleDirect(runnable)
        }

        /** On while the app runs traced (tests, the start command): looping animations are not started. */
        @JvmStatic
        var tracingEnabled = false
    }
}
