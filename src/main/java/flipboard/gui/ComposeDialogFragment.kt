/*
 * Subclasses supply only a composable. onCreate sets a title-less light Material theme before the
 * dialog is built, and onCreateView returns a ComposeView that draws dialogContent.
 */
package flipboard.gui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.DialogFragment

/**
 * A full-screen dialog whose content is the Compose UI of [dialogContent].
 */
abstract class ComposeDialogFragment : DialogFragment() {
    abstract val dialogContent: @Composable () -> Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(inflater.context).apply {
            // Disposes the composition when the view tree's lifecycle is destroyed, which in a
            // fragment is the lifecycle of the fragment's view.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent { dialogContent() }
        }
}
