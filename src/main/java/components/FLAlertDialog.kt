package components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * A confirmation dialog: [title], [message], a confirm and a dismiss button. Either button closes
 * it through [onDismissRequest] after its own action ([onConfirm] or [onDismiss]).
 */
@Composable
fun FLAlertDialog(
    onDismissRequest: () -> Unit,
    confirmText: String,
    onConfirm: () -> Unit,
    dismissText: String,
    onDismiss: () -> Unit = {},
    title: @Composable () -> Unit,
    message: @Composable () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(onClick = {
                onConfirm()
                onDismissRequest()
            }) { Text(confirmText) }
        },
        dismissButton = {
            TextButton(onClick = {
                onDismiss()
                onDismissRequest()
            }) { Text(dismissText) }
        },
        title = title,
        text = message,
    )
}
