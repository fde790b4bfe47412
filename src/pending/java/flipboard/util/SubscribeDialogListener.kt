/*
 * Subscribes a new LoggingDisposableObserver to the stored observable only when the dialog's
 * positive button is clicked, so no subscription is made before that click.
 */
package flipboard.util

import androidx.fragment.app.m_2
import dialogs.DialogEventHandler
import flipboard.model.FlapObjectResult
import io.reactivex.rxjava3.core.q_2
import app.rx.LoggingDisposableObserver

class SubscribeDialogListener(
    private val observable: q_2<FlapObjectResult>
) : DialogEventHandler() {
    override fun onPositiveClick(dialog: m_2) {
        observable.subscribe(LoggingDisposableObserver())
    }
}
