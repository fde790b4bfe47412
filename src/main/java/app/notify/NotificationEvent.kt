/*
 * Sealed root of the events FcmRegistrar posts, so a when over them can be exhaustive.
 */
package app.notify

sealed class NotificationEvent
