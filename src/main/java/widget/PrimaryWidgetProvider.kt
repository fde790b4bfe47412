/*
 * Adds nothing to FeedWidgetProvider; it is a separate broadcast target class.
 */
package widget

class PrimaryWidgetProvider : FeedWidgetProvider()
