/*
 * Routes notification events to BriefingNotifier by type. A new token is registered. A pushed
 * message is handed on with its context and data. A user change registers the current user and
 * unregisters any previous one.
 */
package flipboard.boxer

import io.reactivex.rxjava3.functions.Consumer
import app.notify2.BriefingNotifier
import app.notify.MessageEvent
import app.notify.NotificationEvent
import app.notify.TokenEvent
import app.notify.UserChangeEvent

object ActivityEventConsumer : Consumer<NotificationEvent> {
    override fun accept(it: NotificationEvent) {
        when (it) {
            is TokenEvent -> {
                it.token?.let(BriefingNotifier::registerForGcm)
            }
            is MessageEvent -> {
                BriefingNotifier.onPushReceived(it.context, it.data)
            }
            is UserChangeEvent -> {
                // A user change without a token does nothing.
                it.token?.let { token ->
                    BriefingNotifier.registerWithFlea(it.current, token)
                    it.old?.let { old ->
                        BriefingNotifier.unregisterWithFlea(old, token)
                    }
                }
            }
        }
    }
}
