/*
 * Wraps an incoming push payload together with its Context for event-stream subscribers.
 */
package app.notify

import android.content.Context

class MessageEvent(val context: Context, val data: Map<String, String>) : NotificationEvent()
