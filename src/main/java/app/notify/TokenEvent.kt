/*
 * Posted when a new token arrives for a sync-allowed user.
 */
package app.notify

class TokenEvent(val token: String) : NotificationEvent()
