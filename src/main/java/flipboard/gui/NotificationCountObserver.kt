package flipboard.gui

import app.rx.bindUntilDestroy
import app.util2.observeOnComputation
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.createGroupMagazine
import flipboard.service.CreateGroupMagazineEvent
import flipboard.service.FlipboardManager
import flipboard.service.UnreadCountChangedEvent
import flipboard.service.UserScope
import flipboard.service.UserSession
import io.reactivex.rxjava3.functions.Consumer

object NotificationCountObserver {

    fun observeNotificationCount(
            activity: FlipboardActivity,
            onNotificationsCountChanged: (Int) -> Unit) {
        UserSession.eventBus.events().filter {
                    when (it) {
                        is CreateGroupMagazineEvent -> true
                        is UnreadCountChangedEvent -> true
                        else -> false
                    }
                }
                .bindUntilDestroy(activity)
                .observeOnComputation()
                .doOnNext(NotificationEventHandler(activity, onNotificationsCountChanged))
                .subscribe()
    }

    private class NotificationEventHandler(
        private val activity: FlipboardActivity,
        private val onNotificationsCountChanged: (Int) -> Unit
    ): Consumer<UserScope> {

        override fun accept(it: UserScope) {
            when (it) {
                is CreateGroupMagazineEvent ->
                    createGroupMagazine(activity, it.section, it.title, it.description)
                is UnreadCountChangedEvent ->
                    onNotificationsCountChanged(FlipboardManager.instance.currentUser.unreadNotificationCount)
            }
        }
    }
}
