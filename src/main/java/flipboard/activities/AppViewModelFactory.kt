package flipboard.activities

import android.content.Context
import an.MagazineApiRepository
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import branch.BranchOff
import branch.BranchProvider
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.flip.CreateFlipViewModel
import app.customfeed.ui.BoardRepository
import app.customfeed.ui.SourcesRepository
import com.flipboard.customFeed.CustomFeedViewModel
import com.flipboard.customFeed.WebdomainRepository
import com.flipboard.flip.MagazinePickerViewModel
import flipboard.galleNex.GalleNexViewModel
import app.di.BooleanProvider
import app.di.ContextDrawableProvider
import app.di.ContextStringProvider
import app.di.StringMapProvider
import app.di.MagazineListProvider
import app.di.SectionMagazinesProvider
import app.di.UserEmailProvider
import com.flipboard.util.Log
import flipboard.service.FlapBaseUrlSettings
import flipboard.service.PreferencesStore
import flipboard.gui.section.SectionLinkHandler
import flipboard.service.FlipboardManager
import magazines.MagazineRepository
import mentions.MentionsRepository
import selecturl.ComposeUrlProvider

/**
 * Makes the activities' view models: one whose constructor takes the app's Branch provider, the
 * FlipboardManager, the magazine repositories, the mentions search, the boards or a section link opener gets them (Branch counts as
 * off while the app has no provider). A view model the dependency component makes ([componentModels]: the screen's
 * component names them) comes from [fallback], the screen's component factory. Under an application without the component
 * (a bare host), the flip composer's, magazine editor's, custom feed builder's, topic picker's and magazine picker's view
 * models are made here from the app module's providers (app.di); any other view model comes from [fallback].
 */
class AppViewModelFactory(
    private val fallback: ViewModelProvider.Factory,
    private val componentModels: Set<String> = emptySet(),
) : ViewModelProvider.Factory {
    private val dependencies: Map<Class<*>, () -> Any> = mapOf(
        BranchProvider::class.java to { FlipboardManager.instance.branchProvider ?: BranchOff },
        FlipboardManager::class.java to { FlipboardManager.instance },
        MagazineApiRepository::class.java to { MagazineApiRepository(FlipboardManager.instance.apiClient.flapNetwork) },
        MagazineRepository::class.java to { MagazineRepository(FlipboardManager.instance.apiClient.flapSuspendService) },
        MentionsRepository::class.java to { MentionsRepository(FlipboardManager.instance.apiClient.flapSuspendService) },
        BoardRepository::class.java to { BoardRepository(FlipboardManager.instance.apiClient.flapSuspendService) },
        mastodon.MastodonRepository::class.java to { mastodon.MastodonRepository() },
        // A view model that opens section links: (context, link, navFrom) opens the link's section.
        // The deep-link start's view model: where a link's properties are kept, how the app is opened at a URL
        // (else at its start), and where the properties are reported.
        com.flipboard.branch.BranchHelper::class.java to { com.flipboard.branch.BranchHelper(FlipboardManager.instance.prefs) },
        Function1::class.java to { { url: String? -> com.flipboard.branch.BranchHelper.openApp(FlipboardManager.instance.appContext, url) } },
        Function2::class.java to { { key: String?, value: String? -> if (key != null && value != null) com.adjust.sdk.Adjust.addSessionCallbackParameter(key, value) } },
        Function3::class.java to {
            { context: Context, link: ValidSectionLink, navFrom: String? -> SectionLinkHandler.build(link).open(context, navFrom ?: "") }
        },
    )

    /** View models whose arguments share a type (several functions of no argument) are made here by name. */
    private val models: Map<Class<*>, (CreationExtras) -> ViewModel> = mapOf(
        CreateFlipViewModel::class.java to { extras ->
            val manager = FlipboardManager.instance
            val context = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] ?: manager.context
            CreateFlipViewModel(
                manager.apiClient.flapSuspendService,
                // The main API's page that composes a post for the service.
                ComposeUrlProvider { serviceId -> "${FlapBaseUrlSettings.baseUrl}/v1/social/compose/${manager.currentUser.uid}?service=$serviceId" },
                ContextStringProvider.provide(context),
                StringMapProvider.provide(),
                manager.currentUser,
                { UserEmailProvider.provide()() ?: "" },
                BooleanProvider.provide(),
                manager.currentUser,
                Log.main,
            )
        },
        // The magazine create/edit screen: the user's name and avatar, and the drawn avatar of a name without one.
        GalleNexViewModel::class.java to { extras ->
            val manager = FlipboardManager.instance
            val context = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] ?: manager.context
            GalleNexViewModel(
                ContextStringProvider.provide(context),
                StringMapProvider.provide(),
                ContextDrawableProvider.provide(context),
            )
        },
        // The custom feed builder: the boards, the source search, the domains the user read, and the user's avatar and name.
        CustomFeedViewModel::class.java to { _ ->
            val manager = FlipboardManager.instance
            val service = manager.apiClient.flapSuspendService
            CustomFeedViewModel(
                BoardRepository(service),
                SourcesRepository(service),
                WebdomainRepository(),
                StringMapProvider.provide(),
                { manager.currentUser.getAccount("flipboard")?.name ?: "" },
            )
        },
        // The topic picker's, made by its generated factory with the app's Branch provider.
        TopicPickerActivity.TopicPickerViewModel::class.java to { _ ->
            TopicPickerViewModelFactory.create(FlipboardManager.instance.branchProvider ?: BranchOff)
        },
        // The magazines a flip can go into: the user's own, then those the user contributes to.
        MagazinePickerViewModel::class.java to { _ ->
            MagazinePickerViewModel(
                SectionMagazinesProvider.provide(),
                MagazineListProvider.provide(),
                PreferencesStore.getUserPreferences(),
            )
        },
    )

    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // The dependency component makes the view models it names; the screens' factory hands those on to it.
        if (modelClass.name in componentModels) return fallback.create(modelClass, extras)
        models[modelClass]?.let { return modelClass.cast(it(extras))!! }
        val constructor = modelClass.declaredConstructors.firstOrNull { c ->
            c.parameterTypes.isNotEmpty() && c.parameterTypes.all { it in dependencies }
        } ?: return fallback.create(modelClass, extras)
        constructor.isAccessible = true
        return modelClass.cast(constructor.newInstance(*constructor.parameterTypes.map { dependencies.getValue(it)() }.toTypedArray()))!!
    }
}
