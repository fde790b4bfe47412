/*
 * Posted on every user switch; old and token may be null.
 */
package app.notify

import flipboard.service.UserSession

class UserChangeEvent(val current: UserSession, val old: UserSession?, val token: String?) : NotificationEvent()
