/*
 * Hosts the core actions row, written in Compose, inside a classic Android view. Its three
 * state-backed properties and the click callback are read in Content() and passed to the
 * composable CoreActionsBar inside AppTheme. Assigning centerAllActions or backgroundAlwaysDark
 * therefore updates the row that is drawn.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.AbstractComposeView
import theme.AppTheme

class CoreActionsBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AbstractComposeView(context, attrs, defStyle) {
    /**
     * A read-only delegate: the holder object is never replaced, so callers change the fields of
     * this one CoreActionStates instance.
     */
    val coreActionStates by mutableStateOf(CoreActionStates())
    var centerAllActions  by mutableStateOf(false)
    var backgroundAlwaysDark by mutableStateOf(false)

    /**
     * Gets the action type and a flag. It can be null, and it is passed through as onClick
     * unchanged.
     */
    var onCoreActionClick: ((SocialActionType, Boolean) -> Unit)? = null

    @Composable
    override fun Content() {
        AppTheme {
            CoreActionsBar(
                actionsState = coreActionStates,
                centerAllActions = centerAllActions,
                backgroundAlwaysDark = backgroundAlwaysDark,
                onClick = onCoreActionClick
            )
        }
    }
}
