package dialogs

import androidx.compose.runtime.Composable

/**
 * A dialog that asks to confirm an action: [title] and [text] above a confirm and a dismiss button.
 * A tap outside or the back key calls [onDismissRequest]; the dismiss button calls [onDismissClick],
 * which is the same unless the caller gives it its own action.
 */
@Composable
fun ConfirmationDialog(
    onConfirmClick: () -> Unit,
    confirmButtonText: String,
    dismissButtonText: String,
    onDismissRequest: () -> Unit = {},
    onDismissClick: () -> Unit = onDismissRequest,
    title: @Composable (() -> Unit)? = null,
    text: @Composable (() -> Unit)? = null,
) {
    flDialog(onDismissRequest, confirmButtonText, onConfirmClick, dismissButtonText, onDismissClick, title, text)
}
