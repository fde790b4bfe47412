package flipboard.activities

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import branch.BranchOff
import branch.BranchProvider
import flipboard.service.FlipboardManager

/**
 * Makes the activities' view models: one whose constructor takes the app's Branch provider and/or
 * the FlipboardManager gets them (Branch counts as off while the app has no provider); any other
 * view model comes from [fallback].
 */
class AppViewModelFactory(private val fallback: ViewModelProvider.Factory) : ViewModelProvider.Factory {
    private val dependencies: Map<Class<*>, () -> Any> = mapOf(
        BranchProvider::class.java to { FlipboardManager.instance.branchProvider ?: BranchOff },
        FlipboardManager::class.java to { FlipboardManager.instance },
    )

    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        val constructor = modelClass.declaredConstructors.firstOrNull { c ->
            c.parameterTypes.isNotEmpty() && c.parameterTypes.all { it in dependencies }
        } ?: return fallback.create(modelClass, extras)
        constructor.isAccessible = true
        return modelClass.cast(constructor.newInstance(*constructor.parameterTypes.map { dependencies.getValue(it)() }.toTypedArray()))!!
    }
}
