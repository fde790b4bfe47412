/*
 * Keeps home-screen widgets bound to one section in step with that section's feed. For a signed-in
 * user, construction subscribes to the section's fetch events and item stream and requests a
 * refresh. It turns these into broadcasts to the PrimaryWidgetProvider and CompactWidgetProvider
 * widgets whose stored section id matches. reloadItems flattens the section's items into the
 * image-bearing list that widgets read from items. The subscriptions last until dispose is called.
 */
package widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import io.reactivex.rxjava3.disposables.Disposable
import app.util2.observeOnComputation
import flipboard.model.FeedItem
import flipboard.service.FeedItemValidator
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.Logger
import app.rx.LoggingDisposableObserver
import widget.FeedWidgetProvider.WidgetAction

/**
 * Subscribes to updates of the given section and notifies the widgets
 * that are following it.
 */
class WidgetSectionUpdater(
        private val context: Context,
        var section: Section) {
    private val subscriptions = mutableListOf<Disposable>()
    private val logger: Logger = WidgetModule.instance.logger

    var items: List<FeedItem> = emptyList()
        private set
    /**
     * Set on the first non-load-more fetch start and cleared when that fetch ends or fails. This
     * sends the loading broadcast once per fetch, and lets the end broadcast tell a fetch whose
     * start was seen (refresh action) from one whose start was not (plain update).
     */
    private var loadingInProgress = false

    init {
        val currentUser = FlipboardManager.instance.currentUser
        if (currentUser.isSignedIn) {
            subscriptions += section.eventBus
                    .events()
                    .doOnNext { event ->
                        if (event is Section.Event.FetchStarted && !event.isLoadMore && !loadingInProgress) {
                            broadcastToWidgets(WidgetAction.ACTION_WIDGET_LOADING.keyValue)
                            loadingInProgress = true
                        } else if ((event is Section.Event.FetchEnded && !event.isLoadMore) || (event is Section.Event.FetchFailed && !event.isLoadMore)) {
                            if (logger.isEnabled) {
                                Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "widgetSection, fetch end")
                            }
                            // Items are rebuilt only when the section has some, so an empty result
                            // keeps the last list.
                            if (!section.items.isEmpty()) {
                                reloadItems()
                            }
                            broadcastToWidgets(if (loadingInProgress) WidgetAction.ACTION_WIDGET_REFRESH.keyValue else AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                            loadingInProgress = false
                        }
                    }
                    .subscribeWith(LoggingDisposableObserver<Section.Event>())

            // Requested after the event subscription exists, so this fetch's start and end can
            // reach the handler above.
            FeedRefresher.refreshSection(section, true, false)

            subscriptions += section.itemsObservable
                    .observeOnComputation()
                    .doOnNext {
                        // Acts only while items is empty; once a reload yields entries, later
                        // updates come only through the fetch-end path.
                        if (items.isEmpty()) {
                            reloadItems()
                            broadcastToWidgets(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        }
                    }
                    .subscribeWith(LoggingDisposableObserver<List<FeedItem>>())
        }
    }

    private fun isWidgetEligible(feedItem: FeedItem) = FeedItemValidator.isValid(feedItem) && !section.isItemHidden(feedItem) && !feedItem.isStoryBoard && !feedItem.isAlbum && feedItem.nsfw == 0 && !feedItem.isDiscoMod && !feedItem.isRecommendedMagazines && !feedItem.isRecommendedTopics

    fun dispose() {
        for (disposable in subscriptions) {
            disposable.dispose()
        }
    }

    private fun broadcastToWidgets(action: String) {
        sendBroadcastTo(PrimaryWidgetProvider::class.java, action)
        sendBroadcastTo(CompactWidgetProvider::class.java, action)
    }

    private fun sendBroadcastTo(widgetProvider: Class<*>, action: String) {
        val widgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, widgetProvider.name))

        // Only widgets configured for this section get the broadcast; if none match, nothing is
        // sent.
        val filteredWidgetIds = widgetIds.filter { widgetId ->
            WidgetModule.instance.getSectionId(widgetId) == section.sectionId
        }.toIntArray()

        if (filteredWidgetIds.isEmpty()) return

        val intent = Intent(context, widgetProvider)
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, filteredWidgetIds)
        intent.action = action
        context.sendBroadcast(intent)
    }

    fun reloadItems() {
        val feedItemsForWidget = mutableListOf<FeedItem>()
        // Section items are read under the section's lock, and the new list is built locally and
        // assigned in one step, so items is never seen half filled.
        synchronized(section.itemsLock) {
            for (feedItem in section.items) {
                if (!isWidgetEligible(feedItem)) {
                    continue
                }
                // A group is not shown itself; its eligible children that have an image are added
                // instead, so a group of 3 with one imageless child adds 2. A group with null
                // children falls to the plain image check.
                if (feedItem.isGroup && feedItem.items != null) {
                    feedItemsForWidget += feedItem.items.filter { feedItem ->
                        isWidgetEligible(feedItem) && feedItem.availableImage != null
                    }
                } else if (feedItem.availableImage != null) {
                    feedItemsForWidget += feedItem
                }
            }
        }
        items = feedItemsForWidget
    }
}
