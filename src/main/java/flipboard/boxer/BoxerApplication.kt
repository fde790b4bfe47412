/*
 * Holds process-wide state and runs app start-up. The instance initializer publishes the instance,
 * and attachBaseContext wraps the base context with the stored locale override. onCreate then
 * builds the dependency component before anything else and runs the network setup that injection
 * assigned. After that it wires the ad providers, the notification and login event streams, and an
 * observer on the launcher's settings. Companion flags have JVM-static setters for Java callers
 * and feed static checks such as shouldShowBriefing. refreshBriefing rewrites the signed-in user's
 * sections from the locale's category map; it runs after a locale change and whenever the remote
 * map becomes ready.
 */
package flipboard.boxer

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import base.BaseApplication
import app.welnetix.WelnetixCardFactory
import app.welnetix.WelnetixCardManager
import briefing.BriefingCategories
import app.briefing.BriefingSections
import android.net.ConnectivityManager
import cache.DiskCache
import flipboard.boxer.receiver.FlipboardUserUpdated
import flipboard.boxer.settings.FlipboardContentProvider
import flipboard.boxer.network.BoxerUsageManager
import flipboard.toolbox.persist.MemoryBackedPersister
import flipboard.toolbox.persist.Persister
import ads.BriefingNavigator
import ads.CrashStarter
import ads.DayNightTheme
import ads.HelpshiftSupport
import common.logToServer
import flipboard.ads.AdsInitializer
import flipboard.boxer.gui.LaunchActivity
import flipboard.boxer.network.LocaleManager
import flipboard.briefings.app.R
import flipboard.gui.ActivityRegistry
import dagger.hilt.android.internal.modules.ApplicationContextModule
import flipboard.service.AdService
import flipboard.service.CachedRemoteFile
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore
import flipboard.util.LauncherShortcutManager
import io.reactivex.rxjava3.functions.Consumer
import app.briefing.items.BriefingManager
import java.io.File
import java.util.Locale
import app.json.JsonFileStore
import app.di.LocaleOverride
import app.notify2.BriefingNotifier
import app.onboarding.FirstLaunchManager
import app.onboarding.FirstLaunchState
import app.onboarding.LoginCancelled
import app.onboarding.LoginNoAction
import app.onboarding.ShowOnboarding
import prefs.PreferenceKey
import app.notify.FcmRegistrar
import app.rx.LoggingDisposableObserver
import prefs.PreferenceUtils
import toolbox.CachedProperty
import app.util2.DisplayUtils
import app.util2.lazyDelegate
import app.util2.subscribeOnIo

/**
 * Also acts as Hilt's generated component manager by handing out appComponent.
 */
class BoxerApplication : BaseApplication(), dagger.hilt.internal.GeneratedComponentManager<Any> {

    /**
     * Must be assigned before first use; reading a lateinit property earlier throws.
     */
    lateinit var service: FlipboardManager
    /**
     * Assigned by [injectMembers] at the start of onCreate, which then calls it first.
     */
    lateinit var networkConfigInitializationFunc: (Application) -> Unit
    /**
     * A context with the override locale applied, or null when there is no override; rebuilt by
     * applyLocaleOverride.
     */
    private var localeOverrideContext: Context? = null

    companion object {
        /**
         * Set by the instance initializer, so it is valid from construction onward; reading it
         * before the application exists throws.
         */
        @get:JvmStatic
        lateinit var instance: BoxerApplication

        /**
         * Holds R.bool.is_tablet after the first isTablet call and is never cleared, so later
         * configuration changes don't update it.
         */
        private var tabletCache: Boolean? = null

        /**
         * Java reads this as isBriefingEnabled(); it gates shouldShowBriefing and
         * isSnapshotEnabled.
         */
        @get:JvmStatic @get:JvmName("isBriefingEnabled")
        @set:JvmStatic
        var briefingPageEnabled = false

        /** Launcher extras stored by LaunchActivity on each start. */
        @set:JvmStatic @set:JvmName("updateFingerSwipe")
        var fingerSwipe = false

        /**
         * Java reads this as isFlagOActive() and writes it with updateSupportRtl(); supportsRtl
         * returns the same value.
         */
        @get:JvmStatic @get:JvmName("isFlagOActive")
        @set:JvmStatic @set:JvmName("updateSupportRtl")
        var supportRtl = false

        @set:JvmStatic @set:JvmName("updateFromHome")
        var fromHome = false

        @JvmStatic
        var isBriefingPlusAvailable = false

        @set:JvmStatic
        var launcherPageVisible = false

        /**
         * A fixed path in the launcher's hidden cache directory on external storage;
         * screenshotFile is the same File object.
         */
        @JvmField
        val homescreenCacheFile: File = File(Environment.getExternalStorageDirectory(), "Android/data/.com.sec.android.app.launcher.cache/homescreen.png")

        /**
         * The briefing snapshot image, in the same launcher cache directory.
         */
        @JvmField
        val briefingCacheFile: File = File(Environment.getExternalStorageDirectory(), "Android/data/.com.sec.android.app.launcher.cache/briefing.jpg")

        /**
         * Backed by the preference value that LauncherSupportsSettingsProvider builds, so it needs
         * instance.preferences to be usable.
         */
        @set:JvmStatic
        var launcherSupportSettings: Boolean by lazyDelegate(LauncherSupportsSettingsProvider)

        /**
         * Runs when the class is initialised, so DisplayUtils debugging is off before any instance
         * code runs.
         */
        init {
            DisplayUtils.debugEnabled = false
        }

        /** For Kotlin callers; Java reads [instance] as getInstance(). */
        @JvmName("instanceOf")
        fun getInstance(): BoxerApplication = instance

        /**
         * Throws if called before an application instance has been constructed.
         */
        @JvmStatic
        fun appContext(): Context = instance.applicationContext

        @JvmStatic
        fun isLauncherPageVisible(): Boolean {
            return launcherPageVisible
        }

        /**
         * Both conditions must hold. On API 22, for example, this is false whatever the stored
         * flag says.
         */
        @JvmStatic
        fun isLauncherSupportedOnDevice(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && launcherSupportSettings
        }

        /**
         * checkLauncherVersion compares this with last_launched_version to detect an upgrade;
         * AppVersionProvider passes the same number.
         */
        val buildNumber: Int
            get() = 3189

        @JvmStatic
        fun isSupportedOnDevice(): Boolean = isLauncherSupportedOnDevice()

        @JvmStatic
        fun shouldShowBriefing(): Boolean {
            // All three must be true: the launcher is available, the briefing page is enabled, and
            // the app is not pinned in lock task mode.
            return DisplayUtils.isLauncherAvailable(instance) && briefingPageEnabled && !instance.isInLockTaskMode
        }

        /** The China edition: the app runs in the zh_CN locale. */
        @JvmStatic
        fun isChinaConfig(): Boolean = instance.localeManager.currentLocale == "zh_CN"

        /** The screens' own (Latin) fonts, except in the China edition. */
        @JvmStatic
        fun isCustomFontEnabled(): Boolean = !isChinaConfig()

        /** The launcher shows a snapshot of the briefing ([briefingCacheFile]) while its page is on. */
        @JvmStatic
        fun isSnapshotEnabled(): Boolean = briefingPageEnabled

        /** The Flipboard app is to be installed first (it is missing). */
        @JvmStatic
        fun shouldInstallFlipboard(): Boolean = isFlipboardMissing()

        /** A Flipboard account is signed in on the device (the Flipboard app's user). */
        @JvmStatic
        fun isUserSignedIn(): Boolean = FlipboardContentProvider.getCurrentUser().signedIn

        /** Right-to-left layouts are on (the launcher's flag, [supportRtl]). */
        @JvmStatic
        fun supportsRtl(): Boolean = supportRtl

        /** The launcher's snapshot of the home screen, shown beside the older feed while it is swiped away. */
        @JvmField
        val screenshotFile: File = homescreenCacheFile

        /** Swiping to the home screen's snapshot needs the launcher that writes it. */
        @JvmStatic
        fun isScreenshotPagingSupported(): Boolean = isLauncherSupportedOnDevice()

        /** A debuggable build: the ad server is asked for its test locale. */
        @JvmStatic
        fun isDebugging(): Boolean = instance.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0

        /**
         * Asks LauncherShortcutManager on every call; the result is not cached.
         */
        @JvmStatic
        fun isFlipboardMissing(): Boolean = !LauncherShortcutManager.isFlipboardAppInstalled(instance)

        /** A Flipboard app was installed, updated or removed: its account provider is looked up again and its user re-read. */
        @JvmStatic
        fun onPackageChanged(packageName: String) {
            // This must come before getCurrentUser, so the posted event carries the re-read user
            // rather than a previously held one.
            FlipboardContentProvider.release()
            instance.eventBus.post(FlipboardUserUpdated.UserUpdatedEvent(FlipboardContentProvider.getCurrentUser()))
        }
    }

    /** The briefing server's settings for this app (native ads off until it says otherwise). */
    @JvmField
    var config = flipboard.boxer.model.ConfigSetting()

    /** The reader accepted that the older feed uses the network. */
    fun isDataUseAccepted(): Boolean = preferences.getBoolean("data_use_accepted", false)

    /**
     * Writes asynchronously with apply(); isDataUseAccepted reads the same key and defaults to
     * false.
     */
    fun setDataUseAccepted(accepted: Boolean) = preferences.edit().putBoolean("data_use_accepted", accepted).apply()

    fun getUsageManager(): BoxerUsageManager = BoxerUsageManager.getInstance()

    /**
     * Created on first use from the shared_preferences file. The locale, version and launcher-flag
     * delegates read through it, so it needs an attached context.
     */
    val preferences: SharedPreferences by lazy { PreferenceUtils.getPreferences(this, PreferenceUtils.PreferenceFile.shared_preferences) }

    /** The briefing's stored feeds and read state: kept in memory, written to the files directory ([filesCache]). */
    @JvmField
    val persister: Persister = MemoryBackedPersister(object : Persister {
        // put, get and remove pass straight through to filesCache, with MemoryBackedPersister in
        // front.
        override fun put(key: String, value: Any) = filesCache.put(key, value)

        // The type is widened to Class<Any> to fit DiskCache and cast back to T unchecked, so a
        // mismatch shows up only where the caller uses the value.
        @Suppress("UNCHECKED_CAST")
        override fun <T> get(key: String, type: Class<T>): T? = filesCache.get(key, type as Class<Any>) as T?

        override fun remove(key: String) = filesCache.remove(key)
    })

    /**
     * Returns false both when there is no active network and when the active one isn't connected.
     */
    fun isOnline(): Boolean =
        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
    /**
     * JSON files in cacheDir, which the system may clear; filesCache uses filesDir instead.
     */
    val cache: DiskCache by
    lazy {
        DiskCache(cacheDir, JsonFileStore())
    }
    val filesCache: DiskCache by
    lazy {
        DiskCache(filesDir, JsonFileStore())
    }
    /**
     * Backed by the "locale" preference; applyLocaleOverride updates it when the current locale
     * differs.
     */
    private var savedLocale: String? by lazyDelegate { PreferenceKey.stringValue(preferences, "locale") }
    /**
     * Backed by "last_launched_version", which is 0 when never written, so a fresh install counts
     * as a version change.
     */
    private var lastLaunchedVersion: Int by lazyDelegate { PreferenceKey.intValue(preferences, "last_launched_version", 0) }
    /**
     * Starts from rotationState and is recomputed by the content observer registered in onCreate;
     * isTabletOrLandscape reads it.
     */
    private var samsungLauncherSupportsLandscape: Boolean by CachedProperty {
        this.rotationState
    }
    /**
     * Built on first use over the shared preferences; isChinaConfig and applyLocaleOverride read
     * its locale values.
     */
    val localeManager: LocaleManager by lazy {
        LocaleManager(preferences)
    }

    init {
        // Runs at construction, before attachBaseContext and onCreate, so companion helpers that
        // only need the reference work from then on.
        instance = this
    }

    private val isInLockTaskMode: Boolean
        get() {
            // Queried on every read: true while the app is pinned in lock task mode.
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            return activityManager.isInLockTaskMode
        }

    /**
     * Reads flipboard_settings from base because this application's own context isn't attached
     * yet. Wrapping here means every later resource lookup sees the override locale.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleOverride.wrapContext(base, PreferenceUtils.getPreferences(base,
                PreferenceUtils.PreferenceFile.flipboard_settings)))
    }

    /**
     * Re-applies the locale override from the settings preferences and refreshes the display
     * metrics that DisplayUtils keeps.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleOverride.wrapContext(this, PreferencesStore.getSettingsPreferences())
        DisplayUtils.displayMetrics = resources.displayMetrics
    }

    /**
     * Each step depends on the ones before it, so the order of these calls must be kept.
     */
    override fun onCreate() {
        super.onCreate()
        // Also builds appComponent, which generatedComponent returns to Hilt, so nothing may
        // request injection before this line.
        injectMembers()
        networkConfigInitializationFunc(this)
        DayNightTheme.applyCurrentMode()
        HelpshiftSupport.initialize(this)
        // Ads get the access token as the user ID ("0" when signed out) and the fixed version
        // string.
        AdService.apply {
            userIdProvider = AccessTokenProvider
            appVersionProvider = AppVersionProvider
        }
        // Lets shared screens open LaunchActivity as the app's launch screen.
        ActivityRegistry.launchActivityClass = LaunchActivity::class.java
        // Runs before the rest of setup, so a build change upgrades the category data before
        // sections are touched below.
        checkLauncherVersion()
        FlipboardManager.instance.countLaunch()
        DisplayUtils.displayMetrics = resources.displayMetrics
        LauncherShortcutManager.updateShortcutState()
        // The privacy-policy last-seen time is updated only once the get-started flag is set; a
        // ShowOnboarding event below clears that flag.
        val hasTappedGetStarted = preferences.getBoolean("has_tapped_get_started", false)
        if (hasTappedGetStarted) {
            FirstLaunchManager.updatePrivacyPolicyLastSeen()
        }
        // The fetched token reaches UserIdSaver, which registers it for the current user.
        FcmRegistrar.fetchFcmToken(UserIdSaver)
        // Despite its name, this holds the show_notifications setting (default true). It is
        // negated, so local notifications are suppressed only when the reader turned them off.
        val suppressNotifications = preferences.getBoolean("show_notifications", true)
        FcmRegistrar.setSuppressLocalNotifications(!suppressNotifications)
        // The returned disposable isn't kept; the subscription lasts as long as the event stream
        // does.
        FcmRegistrar.observeEvents()
                .doOnNext(ActivityEventConsumer)
                .subscribe()
        BriefingSections.upgradeBriefingToToc(this)
        // Handles each login result. ShowOnboarding clears the get-started flag, restarts the
        // upgrade, may open the logout briefing and updates cards. LoginCancelled only updates
        // cards, and LoginNoAction syncs first-launch topics as "signup". Every result, including
        // any other kind, ends in a forced briefing refresh.
        FirstLaunchManager.loginResultSubject
                .events()
                .doOnNext(object : Consumer<FirstLaunchState> {
                    override fun accept(it: FirstLaunchState) {
                        if (it is ShowOnboarding) {
                            BoxerApplication.instance.preferences.edit().putBoolean("has_tapped_get_started", false)
                                    .apply()
                            BriefingSections.restartUpgrade(this@BoxerApplication)
                            // The logout briefing opens only when the event asks for the
                            // onboarding screen and WelnetixCardFactory reports itself available.
                            if (it.shouldShowOnboardingActivity && WelnetixCardFactory.isAvailable(this@BoxerApplication)) {
                                BriefingNavigator.launchBriefing(this@BoxerApplication, "logout", "briefing_plus_logout")
                            }
                            WelnetixCardManager.updateCards(this@BoxerApplication)
                        } else if (it is LoginCancelled) {
                            WelnetixCardManager.updateCards(this@BoxerApplication)
                        } else if (it is LoginNoAction) {
                            WelnetixCardFactory.syncFirstLaunchTopics(this@BoxerApplication, "signup")
                        }
                        BriefingManager.forceRefresh()
                    }
                })
                .subscribe()
                // Passes ErrorLogFunction so that ad setup errors are sent through logToServer.
                AdsInitializer.init(this, "3.4.4", false, ErrorLogFunction)

        // Checked once here, so the subscription below exists only for a user who is logged in at
        // start.
        if (FlipboardManager.instance.currentUser.isLoggedIn) {
            // Each time the remote category map is ready, refreshBriefing re-applies it. takeUntil
            // stops the stream once SignedOutPredicate sees a logout.
            FlipboardManager.instance.getRemoteFetcher("briefing-category-map-v2.json")
                    .observeReady()
                    .subscribeOnIo()
                    .takeUntil(SignedOutPredicate)
                    .doOnNext(object : Consumer<CachedRemoteFile> {
                        override fun accept(it: CachedRemoteFile) {
                            refreshBriefing()
                        }
                    })
                    .subscribe(LoggingDisposableObserver())
        }

        // Watches the launcher's settings provider so the landscape flag is recomputed when it
        // changes. Any exception from registration is logged, and start-up carries on.
        try {
            val resolver = contentResolver
            resolver.registerContentObserver(Uri.parse("content://com.sec.android.app.launcher.settings/settings"),
                    false, object : ContentObserver(FlipboardManager.instance.handler) {
                override fun onChange(selfChange: Boolean) {
                    samsungLauncherSupportsLandscape = rotationState
                }
            })
        } catch (e: Exception) {
            logToServer(e)
        }
        CrashStarter.initCrashes(this, "YOUR_APP_SECRET")
    }

    /** The app's dependency component, made at the start; the screens' components are built on it. */
    lateinit var appComponent: app.injection.AppComponent
        private set

    /**
     * Hilt asks for the component here; if injectMembers hasn't run yet, reading appComponent
     * throws.
     */
    override fun generatedComponent(): Any = appComponent

    /**
     * Sets up what the app component provides: the hub, made by the app module on the main thread
     * with its handler, and the network set-up, which builds the hub's HTTP client that the API
     * clients derive theirs from. The servers' base URLs are the program's settings
     * (FlapBaseUrlSettings, FleaHelper).
     */
    private fun injectMembers() {
        // Builds the component with this application as its context module; injectApplication then
        // assigns the injected fields.
        appComponent = app.injection.DaggerAppComponent.builder().appModule(ApplicationContextModule(this)).build()
        appComponent.injectApplication(this)
    }

    /**
     * Records the current locale, builds a context for any override, then remaps the sections and
     * marks the briefing as a first launch.
     */
    fun applyLocaleOverride() {
        val currentLocale = localeManager.currentLocale
        // Assigns only when the value differs from the stored one.
        if (currentLocale != savedLocale) {
            savedLocale = currentLocale
        }
        val localeOverride = localeManager.localeOverride
        localeOverrideContext = if (localeOverride == null) {
            null
        } else {
            // Expects "language_COUNTRY": "zh_CN" gives Locale("zh", "CN"), and parts after the
            // second are ignored. A value without an underscore has one part, so destructuring it
            // throws.
            val (language, country) = localeOverride.split("_")
            // Copies the current configuration so that only the locale differs in the new context.
            val configuration = Configuration(resources.configuration)
            configuration.setLocale(Locale(language, country))
            createConfigurationContext(configuration)
        }

        // The category map is chosen per locale (getCategoryMapForLocale), so sections are
        // remapped after the change.
        refreshBriefing()
        BriefingManager.setFirstLaunch(true)
    }

    fun getLocaleContext(): Context? {
        return localeOverrideContext
    }

    fun isTabletOrLandscape(): Boolean {
        // True on tablets, or when the launcher's rotation setting has made
        // samsungLauncherSupportsLandscape true.
        return isTablet() || samsungLauncherSupportsLandscape
    }

    fun isTablet(): Boolean {
        // The resource is read once per process; see tabletCache.
        if (tabletCache == null) {
            tabletCache = resources.getBoolean(R.bool.is_tablet)
        }

        return tabletCache!!
    }

    /**
     * Calls the launcher provider's get_rotation_state method and negates the Bundle's "state"
     * value, which defaults to true.
     */
    private val rotationState: Boolean
        get() {
            var modeObject: Bundle? = null
            try {
                modeObject = contentResolver.call(
                        Uri.parse("content://com.sec.android.app.launcher.settings/settings"),
                        "get_rotation_state",
                        null, null)
            } catch (e: Exception) {
                // Nothing to do.
            }

            // Examples: no provider, an exception or no Bundle gives false; state=true gives
            // false; state=false gives true.
            return !(modeObject?.getBoolean("state", true) ?: true)
        }

    /**
     * For a logged-in user, sets each section's remote ID and title from its briefingCategoryId.
     * The ID comes from the locale's category map and the title from BriefingCategories. Sections
     * with no category ID, or with an ID the map lacks, keep their remote ID.
     */
    private fun refreshBriefing() {
        if (FlipboardManager.instance.currentUser.isLoggedIn) {
            val categoryMap = BriefingSections.getCategoryMapForLocale()
            // The block reports true only if it replaced a remote ID or a title, and the section
            // positions are saved only on that result.
            if (FlipboardManager.instance.currentUser.applyChange {
                        var changed = false
                        val user = FlipboardManager.instance.currentUser
                        user.sections.forEach { section ->
                            val briefingCategoryId = section.meta.briefingCategoryId
                            // Example: if the map sends the section's category ID to "X" and
                            // remoteId is already "X", nothing changes; any other value is
                            // replaced.
                            briefingCategoryId?.let { categoryMap[it] }?.let { newRemoteId ->
                                if (section.remoteId != newRemoteId) {
                                    section.tocSection.remoteid = newRemoteId
                                    changed = true
                                }
                            }

                            // The title lookup is independent of the map, so a section can get a
                            // new title even when its remote ID stays the same.
                            briefingCategoryId?.let { BriefingCategories.getCategoryTitle(this@BoxerApplication, it) }?.let { newTitle ->
                                if (section.tocSection.title != newTitle) {
                                    section.tocSection.title = newTitle
                                    changed = true
                                }
                            }
                        }   // user.sections.forEach{}

                        changed
                    }) {
                // Passes the user's whole current section list, not only the changed sections.
                FlipboardManager.instance.currentUser.updateSectionPositions(FlipboardManager.instance.currentUser.sections, true)
            }
        }
    }

    private fun checkLauncherVersion() {
        // Example: on first install lastVersion is 0 and currentVersion is 3189, so
        // onVersionChanged(0, 3189) runs; on later launches of the same build they match and
        // nothing runs.
        val currentVersion = buildNumber
        val lastVersion = lastLaunchedVersion
        if (currentVersion != lastVersion) {
            onVersionChanged(lastVersion, currentVersion)
        }
    }

    private fun onVersionChanged(fromVersion: Int, toVersion: Int) {
        // Upgrades the category data first; if this throws, the new version isn't recorded, so the
        // upgrade is tried again on the next launch.
        BriefingCategories.getInstance().upgradeFrom(fromVersion)
        // Recording the new version makes this path run once per build change.
        lastLaunchedVersion = toVersion
        BriefingNotifier.setRegistering(false)
    }
}
