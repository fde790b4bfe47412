/*
 * Builds app-wide services and small function values for a dependency graph, so feature code can
 * reach the global manager, the current user, the config loader and navigation helpers through
 * plain lambdas or interfaces. Most lambdas read FlipboardManager.instance and its currentUser
 * when they are invoked, not when the provider runs, so they see the user state at call time. Each
 * FlapService-backed repository is a new instance per provider call, so any sharing depends on the
 * caller. The navigation and feedback lambdas act only when the given Context unwraps to a
 * FlipboardActivity, and otherwise do nothing.
 */
package app.di

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import appconfig.Config
import appconfig.ConfigImpl
import appconfig.DeviceInfo
import appconfig.DeviceInfoImpl
import app.boards.MagazineEventFactory.toMagazine
import com.flipboard.customFeed.WebdomainRepository
import com.flipboard.data.models.Magazine
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.networking.flap.FlapService
import ads.CrashReporter
import app.util2.DisplayUtils
import flap.FlapStore
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.TopicNavTarget
import flipboard.core.R
import flipboard.gui.section.AvatarDrawableFactory
import flipboard.gui.section.SectionLinkHandler
import flipboard.io.RequestLogger
import flipboard.model.ConfigService
import flipboard.service.ConfigSettingsLoader
import flipboard.service.FlipboardManager
import flipboard.service.SocialService
import flipboard.service.Section
import flipboard.service.SocialAccountDialogs
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import flipboard.util.SocialHelper
import magazines.MagazineRepository
import okhttp3.Interceptor
import app.customfeed.ui.BoardRepository
import app.customfeed.ui.SourcesRepository
import usage.UsageEventFactory

object AppModule {
    /**
     * Handler() with no arguments binds to the Looper of the calling thread, and
     * Thread.currentThread() is captured at the same moment, so the manager is tied to whichever
     * thread calls this provider; Handler() throws if that thread has no Looper.
     */
    fun provideFlipboardManager(
        appContext: Context,
    ): FlipboardManager =
        FlipboardManager(
            appContext,
            Handler(),
            Thread.currentThread(),
        )

    /**
     * Pairs the settings prefs with a fixed API base address; a new ConfigImpl is created on each
     * call.
     */
    fun provideConfig(settingsSharedPrefs: SharedPreferences): Config =
        ConfigImpl(
            settingsSharedPrefs,
            "https://api.backend.example",
        )

    /**
     * ConfigSettingsLoader is an object, so every call returns the same instance.
     */
    fun provideConfigStore(): ConfigSettingsLoader = ConfigSettingsLoader

    /**
     * Falls back to an empty ColorDrawable when the factory returns null, so callers always get a
     * non-null Drawable; the captured context is used for every avatar.
     */
    fun provideAvatarGenerator(context: Context): (String, Int) -> Drawable =
        { name: String, size: Int ->
            AvatarDrawableFactory.createAvatarDrawable(context, name, size) ?: ColorDrawable()
        }

    /**
     * This provider and the next three each wrap whatever FlapService is passed in.
     */
    fun provideBoardRepository(flapService: FlapService): BoardRepository = BoardRepository(flapService)

    fun provideFlapStore(flapService: FlapService): FlapStore = FlapStore(flapService)

    fun provideMagazineApi(flapService: FlapService): MagazineRepository = MagazineRepository(flapService)

    fun provideSourcesRepository(flapService: FlapService): SourcesRepository = SourcesRepository(flapService)

    /**
     * Forwards all three arguments, nulls included, unchanged to SocialHelper.launchAction.
     */
    fun provideActionLauncher(): (String?, String?, String?) -> Unit =
        { event, contentUrl, childContentUrl ->
            SocialHelper.launchAction(event, contentUrl, childContentUrl)
        }

    fun provideServiceNameResolver(): ServiceNameResolver =
        object : ServiceNameResolver {
            // The lookup runs on every call, so later config changes are seen; the result is null
            // when the manager has no ConfigService for the id.
            override fun resolve(serviceId: String): String? {
                return FlipboardManager.instance.getConfigService(serviceId)?.getName()
            }
        }

    fun provideErrorReporter(): ErrorReporter =
        object : ErrorReporter {
            override fun report(
                throwable: Throwable,
                message: String?,
            ) {
                // The message may be null and is passed through as is.
                CrashReporter.report(throwable, message)
            }
        }

    /**
     * OS release, SDK level, manufacturer and model are read from Build when the object is
     * created; the name, version values and three flags are fixed literals.
     */
    fun provideDeviceInfo(): DeviceInfo =
        DeviceInfoImpl(
            "flipboard",
            "4.3.24",
            5426,
            Build.VERSION.RELEASE,
            Build.VERSION.SDK_INT,
            Build.MANUFACTURER,
            Build.MODEL,
            false,
            false,
            false,
        )

    fun provideRequestLogger(): RequestLogger = RequestLogger()

    /**
     * The interceptor comes from the given logger, so requests are recorded in that same
     * RequestLogger instance; pass it the instance from provideRequestLogger to share it.
     */
    fun provideNetworkInterceptor(requestLogger: RequestLogger): Interceptor = requestLogger.createInterceptor()

    /**
     * Builds a link handler from the section link and opens it right away, with navFrom passed
     * through as the navigation source.
     */
    fun provideSectionNavigator(): (Context, ValidSectionLink, String) -> Unit =
        { context: Context, validSectionLink: ValidSectionLink, navFrom: String ->
            SectionLinkHandler.build(validSectionLink).open(context, navFrom)
        }

    /**
     * JvmSuppressWildcards keeps wildcard generics out of the Java signature of this function
     * type, so Java-side lookups see the exact type.
     */
    @JvmSuppressWildcards
    fun provideLoginNavigator(): (Context, String, String, (Boolean) -> Unit) -> Unit =
        { context, service, navFrom, onResult ->
            val activity = DisplayUtils.unwrapContext(context) as? FlipboardActivity
            if (activity != null) {
                // The "flipboard" service uses the app's own login screen and reports whether
                // sign-up or login completed; any other service name goes through the social login
                // flow. If the context is not a FlipboardActivity, onResult is never called.
                if (service == "flipboard") {
                    AccountLoginActivity.startWithAction(
                        activity,
                        navFrom,
                        null,
                    ) { result ->
                        onResult(result.isSignUpOrLoginCompleted)
                    }
                } else {
                    // Success is judged only by resultCode equal to RESULT_OK; the other callback
                    // values are ignored.
                    SocialAccountDialogs.startLoginActivity(
                        activity,
                        service,
                        navFrom,
                        null,
                        AccountLoginActivity.REQUEST_CODE_LOGIN,
                    ) { _, resultCode, _ ->
                        onResult(resultCode == Activity.RESULT_OK)
                    }
                }
            }
        }

    fun provideFeedbackSender(): (Context, String?, String?, String, String) -> Unit =
        { context: Context, errorMsg: String?, nextAction: String?, reason: String, navFrom: String ->
            val activity = DisplayUtils.unwrapContext(context) as? FlipboardActivity
            if (activity != null) {
                // The prompt needs an email address; with no flipboard account, no userService or
                // no email, nothing is shown and no error is raised.
                val fallbackEmail = FlipboardManager.instance.currentUser.getAccount("flipboard")?.userService?.email
                if (fallbackEmail != null) {
                    SocialAccountDialogs.showEmailVerificationPrompt(
                        activity,
                        errorMsg,
                        nextAction,
                        fallbackEmail,
                        reason,
                        navFrom,
                    )
                }
            }
        }

    /**
     * Reads the config on each invocation; the result is null when the config has no guidelines
     * URL.
     */
    fun provideCommunityGuidelinesProvider(): () -> String? =
        {
            ConfigSettingsLoader.getConfig().communityGuidelinesURLString
        }

    /**
     * Returns null when the current user has no account for serviceId or that account has no
     * userService.
     */
    fun provideServiceAccountIdProvider(): (String) -> String? =
        { serviceId ->
            FlipboardManager.instance.currentUser
                .getAccount(serviceId)?.userService?.userid
        }

    fun provideUserEmailProvider(): () -> String? =
        {
            FlipboardManager.instance.currentUser
                .getAccount("flipboard")
                ?.userService
                ?.email
        }

    /**
     * Comparing with == true turns a missing account, a missing userService or a null flag into
     * false.
     */
    fun provideEmailConfirmedProvider(): () -> Boolean =
        {
            FlipboardManager.instance.currentUser
                .getAccount("flipboard")
                ?.userService
                ?.confirmedEmail == true
        }

    /**
     * Checked against the current user at call time, not when the provider was built.
     */
    fun provideLoggedInProvider(): (String) -> Boolean =
        { service ->
            FlipboardManager.instance.currentUser.hasAccountForService(service)
        }

    /**
     * Falls back to the localized your_profile string when there is no flipboard account or its
     * name is null.
     */
    fun provideProfileNameProvider(context: Context): () -> String =
        {
            FlipboardManager.instance.currentUser
                .getAccount("flipboard")
                ?.name
                ?: context.getString(R.string.your_profile)
        }

    fun provideMutedAuthorsProvider(): () -> List<String> =
        {
            FlipboardManager.instance.currentUser.mutedAuthorIds
        }

    /**
     * The result is only logged; statuses other than succeeded or failed produce no log line.
     */
    fun provideSyncUserProvider(): () -> Unit =
        {
            FlipboardManager.instance.currentUser.syncUserStateWithCallback { _, status, _ ->
                if (status == SocialService.SyncStatus.SYNC_SUCCEEDED) {
                    Logger.main.debug("User synced: %s", status)
                } else if (status == SocialService.SyncStatus.SYNC_FAILED) {
                    Logger.main.error("Error syncing user: %s", status)
                }
            }
        }

    /**
     * Magazines for which toMagazine returns null are dropped from the list.
     */
    fun provideSectionMagazinesProvider(): () -> List<Magazine> =
        {
            FlipboardManager.instance.currentUser.magazines
                .mapNotNull { it.toMagazine() }
        }

    /**
     * A null contributorMagazines list is treated as empty before mapping.
     */
    fun provideSectionContributorMagazinesProvider(): () -> List<Magazine> =
        {
            FlipboardManager.instance.currentUser.contributorMagazines.orEmpty()
                .mapNotNull { it.toMagazine() }
        }

    /**
     * Returns null when the item id is not found in the section, so callers must handle a missing
     * event.
     */
    fun provideSectionUsageEventBuilder(): (UsageEvent.EventCategory, UsageEvent.EventAction, String, String) -> UsageEvent? =
        { eventCategory, eventAction, sectionId, itemId ->
            val section: Section = FlipboardManager.instance.currentUser.getSectionById(sectionId)
            val item = section.getItemById(itemId)
            if (item != null) {
                UsageEventFactory.create(eventCategory, eventAction, section, item, item.getService())
            } else {
                null
            }
        }

    /**
     * An unknown section, an unknown item or an item without a social activity id each end the
     * call silently.
     */
    fun provideItemLikeActivityTracker(): (String, String) -> Unit =
        { sectionId, itemId ->
            val section = FlipboardManager.instance.currentUser.findSection(sectionId)
            if (section != null) {
                val targetItem = section.getItemById(itemId)
                if (targetItem != null) {
                    val activityId = targetItem.socialActivityId
                    if (activityId != null) {
                        // Requests commentary for this one activity id, then applies the result
                        // item whose id matches to the captured item; if none matches, the item is
                        // left unchanged.
                        FlipboardManager.instance.fetchCommentary(listOf(activityId)) { result ->
                            result.items?.firstOrNull { it.id == activityId }?.let { targetItem.setNewCommentary(it, true) }
                        }
                    }
                }
            }
        }

    /**
     * Creates a new repository on each call, with no dependencies.
     */
    fun provideWebdomainRepository(): WebdomainRepository = WebdomainRepository()
}
