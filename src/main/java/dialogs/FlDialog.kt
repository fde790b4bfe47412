package dialogs

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.window.DialogProperties

/**
 * The app's Compose alert dialog: a confirm button, an optional dismiss button, and the given
 * title and content. [onDismissRequest] runs on back, and on a tap outside when
 * [dismissOnClickOutside] allows it.
 */
@Composable
fun flDialog(
    onDismissRequest: () -> Unit,
    confirmText: String,
    onConfirmClick: () -> Unit,
    dismissText: String? = null,
    onDismissClick: () -> Unit = onDismissRequest,
    title: (@Composable () -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
    dismissOnClickOutside: Boolean = true,
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = { TextButton(onClick = onConfirmClick) { Text(confirmText) } },
        dismissButton = dismissText?.let { text -> { TextButton(onClick = onDismissClick) { Text(text) } } },
        title = title,
        text = content,
        properties = DialogProperties(dismissOnClickOutside = dismissOnClickOutside),
    )
}
