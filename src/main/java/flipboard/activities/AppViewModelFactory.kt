package flipboard.activities

import android.content.Context
import an.MagazineApiRepository
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import branch.BranchOff
import branch.BranchProvider
import com.flipboard.data.models.ValidSectionLink
import app.customfeed.ui.BoardRepository
import flipboard.gui.section.SectionLinkHandler
import flipboard.service.FlipboardManager
import magazines.MagazineRepository
import mentions.MentionsRepository

/**
 * Makes the activities' view models: one whose constructor takes the app's Branch provider, the
 * FlipboardManager, the magazine repositories, the mentions search, the boards or a section link opener gets them (Branch counts as
 * off while the app has no provider); a view model the dependency component makes ([componentModels], the screen's
 * component names them) and any other view model comes from [fallback], the screen's component factory.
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

    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // The dependency component makes the view models it names; the screens' factory hands those on to it.
        if (modelClass.name in componentModels) return fallback.create(modelClass, extras)
        val constructor = modelClass.declaredConstructors.firstOrNull { c ->
            c.parameterTypes.isNotEmpty() && c.parameterTypes.all { it in dependencies }
        } ?: return fallback.create(modelClass, extras)
        constructor.isAccessible = true
        return modelClass.cast(constructor.newInstance(*constructor.parameterTypes.map { dependencies.getValue(it)() }.toTypedArray()))!!
    }
}
