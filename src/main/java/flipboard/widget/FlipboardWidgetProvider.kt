/*
 * Drives home-screen widgets that show one feed item at a time, with previous and next chevrons, a
 * logo and a background image. System broadcasts and this class's own chevron broadcasts arrive in
 * onReceive or onUpdate, which get a WidgetSectionUpdater session from WidgetModule for each
 * widget id and pass it to updateWidget. updateWidget builds one of three outputs: a sample layout
 * when the user is logged out, a loading layout, or the item layout around the item that pickItem
 * chooses. The last-shown item id is kept per widget in WidgetModule prefs under "<id>ItemId".
 * pickItem reads and writes that key, and onDeleted and the refresh action clear it.
 */
package flipboard.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.app.CoreInitializer
import flipboard.core.R
import flipboard.gui.section.AttributionTextFormatter
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.FeedRefresher
import app.util2.DisplayUtils
import app.rx.LoggingDisposableObserver
import ads.CrashReporter
import flipboard.util.ImageManager
import ads.IntentFactory
import widget.WidgetModule
import widget.WidgetSectionUpdater
import flipboard.widget.FlipboardWidgetProvider.WidgetAction.*
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Chevron intents target javaClass, so each broadcast comes back to the same concrete subclass
 * that built it.
 */
abstract class FlipboardWidgetProvider : AppWidgetProvider() {

    /**
     * Each keyValue is used as an Intent action string, and onReceive maps incoming actions back
     * to these constants.
     */
    enum class WidgetAction(val keyValue: String) {
        ACTION_NEXT_ITEM("action_next_item"),
        ACTION_PREVIOUS_ITEM("action_previous_item"),
        ACTION_WIDGET_REFRESH("action_widget_refresh"),
        ACTION_WIDGET_LOADING("action_widget_loading"),
        /**
         * Catch-all for any action not matched in onReceive, including the standard widget
         * broadcasts, which then go to the framework's own dispatch.
         */
        ACTION_WIDGET_DEFAULT("action_widget_default")
    }

    /**
     * Clearing the pending flag right after onWidgetsEnabled means later onEnabled broadcasts skip
     * the call until the flag is set again.
     */
    override fun onEnabled(context: Context?) {
        WidgetModule.instance.logger.info("onEnabled")
        super.onEnabled(context)
        WidgetModule.instance.run {
            if (sectionsObserverPending) {
                logger.info("addSectionsObserver")
                onWidgetsEnabled()
                sectionsObserverPending = false
            }
        }
    }

    override fun onDisabled(context: Context) {
        WidgetModule.instance.logger.info("onDisabled")
        super.onDisabled(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetModule.instance.logger.info("onDeleted")
        super.onDeleted(context, appWidgetIds)
        for (widgetId in appWidgetIds) {
            // Drops both per-widget keys, so no stored section or last-shown item outlives the
            // widget.
            WidgetModule.prefs(context).edit().remove(widgetId.toString() + "Section").apply()
            WidgetModule.prefs(context).edit().remove(widgetId.toString() + "ItemId").apply()
        }

        val widgetController = WidgetModule.instance
        widgetController.onDeleted(context, appWidgetIds)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // Both parameters are nullable in this override; a missing one is reported as non-fatal
        // and the broadcast is dropped.
        if (context == null || intent == null) {
            CrashReporter.reportNonFatal(IllegalArgumentException("Context or intent was null"), "Context: $context, Intent: $intent")
            return
        }

        // Runs before WidgetModule and FlipboardManager are used below.
        CoreInitializer.initialize(context)
        WidgetModule.instance.logger.info("onReceived, %s", intent)

        // Any action string not listed here, including null, becomes ACTION_WIDGET_DEFAULT.
        val action = when (intent.action) {
            ACTION_NEXT_ITEM.keyValue -> ACTION_NEXT_ITEM
            ACTION_PREVIOUS_ITEM.keyValue -> ACTION_PREVIOUS_ITEM
            ACTION_WIDGET_REFRESH.keyValue -> ACTION_WIDGET_REFRESH
            ACTION_WIDGET_LOADING.keyValue -> ACTION_WIDGET_LOADING
            else -> ACTION_WIDGET_DEFAULT
        }

        if (action == ACTION_WIDGET_DEFAULT){
            FlipboardManager.instance.crashInfo.breadcrumbs.add("Default widget action: " + intent.action)
            // Default actions leave a breadcrumb and go to AppWidgetProvider, which dispatches
            // standard broadcasts such as update and deleted to the overrides in this class.
            super.onReceive(context, intent)
        } else {
            // Custom actions carry their target ids in EXTRA_APPWIDGET_IDS, as the chevron intents
            // built in updateWidget do; without that extra nothing is redrawn. A fresh session is
            // prepared for every id.
            intent.extras?.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS)?.let { widgetIds ->
                widgetIds.forEach { widgetId ->
                    val session = WidgetModule.instance.prepareUpdateSession(context, widgetId)
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    updateWidget(context, appWidgetManager, action, widgetId, session)
                }
            }

            // Paging by hand sets the update interval to NEVER, but only when no interval
            // preference is stored yet, so an interval that was already chosen is kept.
            if (action == ACTION_PREVIOUS_ITEM || action == ACTION_NEXT_ITEM) {
                if (!WidgetModule.prefs(context).contains("pref_key_widget_update_interval_millis")) {
                    WidgetModule.setUpdateInterval(WidgetModule.WidgetModuleCompanion.UpdateInterval.NEVER)
                }
            }
        }
    }

    /**
     * The default action gives offset 0, so each widget redraws the item it showed last, or the
     * first item if none is stored.
     */
    override fun onUpdate(context: Context, widgetManager: AppWidgetManager, ids: IntArray) {
        for (widgetId in ids) {
            val session = WidgetModule.instance.prepareUpdateSession(context, widgetId)
            updateWidget(context, widgetManager, ACTION_WIDGET_DEFAULT, widgetId, session)
        }
    }

    override fun onAppWidgetOptionsChanged(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            newOptions: Bundle?) {
        // Any option change, such as a resize, redraws just this widget, so its size class and
        // text sizes are worked out again.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    /**
     * The checks run in order: a logged-out user always gets the sample layout whatever the
     * action, then the loading action is handled, and only after that is an item picked. The item
     * path can call updateAppWidget twice, once early when the image is not cached and once when
     * the image work ends.
     */
    private fun updateWidget(context: Context,
                             widgetManager: AppWidgetManager,
                             action: WidgetAction,
                             widgetId: Int,
                             session: WidgetSectionUpdater) {
        if (!FlipboardManager.instance.user.isLoggedIn()) {
            val widgetInfo = getWidgetInfo(context, widgetManager, widgetId)

            val onTapIntent = Intent(context, LaunchActivity::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
                putExtra("launch_from", "widget")
                putExtra(FlipboardActivity.EXTRA_WIDGET_SIZE, widgetInfo.size.value)
                putExtra(FlipboardActivity.EXTRA_CLICK_TARGET, "sample")
            }

            val layout = when (widgetInfo.size) {
                FLWidgetSize.Small -> R.layout.appwidget_sample_small
                FLWidgetSize.Medium -> R.layout.appwidget_sample_medium
                FLWidgetSize.Large -> R.layout.appwidget_sample_large
            }

            val widgetView = RemoteViews(context.packageName, layout)

            // The widget id is the request code, so each widget gets its own pending intent;
            // FLAG_UPDATE_CURRENT replaces the extras of one that already exists.
            val pendingIntent = PendingIntent.getActivity(context, widgetId, onTapIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            widgetView.apply {
                setOnClickPendingIntent(R.id.appwidget_sample, pendingIntent)
                setOnClickPendingIntent(R.id.appwidget_sample_cta, pendingIntent)

                // Text grows in steps with the widget height
                if (widgetInfo.height > 0) {
                    // Reached only with a known height. Medium and Large step the text every 55dp
                    // from 170dp; Small steps every 15dp from 80dp.
                    if (widgetInfo.size == FLWidgetSize.Medium || widgetInfo.size == FLWidgetSize.Large) {
                        // Integer division truncates toward zero. A height of 280 gives
                        // (280-170)/55 = 2, so title 22dp and subtitle 14dp; a height of 200 gives
                        // 0, so 20dp and 12dp.
                        val sizeStep = (widgetInfo.height - 170) / 55

                        widgetView.setTextViewTextSize(R.id.appwidget_sample_title, TypedValue.COMPLEX_UNIT_DIP, (sizeStep + 20).toFloat())
                        widgetView.setTextViewTextSize(R.id.appwidget_sample_subtitle, TypedValue.COMPLEX_UNIT_DIP, (sizeStep + 12).toFloat())
                    } else {
                        // A height of 110 gives (110-80)/15 = 2, so title 15dp and subtitle 11dp.
                        val sizeStep = (widgetInfo.height - 80) / 15

                        widgetView.setTextViewTextSize(R.id.appwidget_sample_title, TypedValue.COMPLEX_UNIT_DIP, (sizeStep + 13).toFloat())
                        widgetView.setTextViewTextSize(R.id.appwidget_sample_subtitle, TypedValue.COMPLEX_UNIT_DIP, (sizeStep + 9).toFloat())
                    }
                }

            }

            widgetManager.updateAppWidget(widgetId, widgetView);
            return
        } else if (action == ACTION_WIDGET_LOADING) {
            val widgetInfo = getWidgetInfo(context, widgetManager, widgetId)

            // The loading layout has a single tap target, the logo, which opens LaunchActivity.
            val onTapIntent = LaunchActivity.createIntent(context, "widget").apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
                putExtra("launch_from", "widget")
                putExtra(FlipboardActivity.EXTRA_WIDGET_SIZE, widgetInfo.size.value)
                putExtra(FlipboardActivity.EXTRA_CLICK_TARGET, "logo")
            }

            val widgetLoadingView = RemoteViews(
                    context.packageName,
                    when (widgetInfo.size) {
                        FLWidgetSize.Small -> R.layout.appwidget_loading_small
                        FLWidgetSize.Medium -> R.layout.appwidget_loading_medium
                        FLWidgetSize.Large -> R.layout.appwidget_loading_large
                    }
            )
            widgetLoadingView.setOnClickPendingIntent(R.id.appwidget_loading_logo, PendingIntent.getActivity(context, widgetId, onTapIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT))

            widgetManager.updateAppWidget(widgetId, widgetLoadingView);
            return
        }

        if (action == ACTION_WIDGET_REFRESH) {
            // An empty last-shown id makes pickItem start again from the first item.
            WidgetModule.prefs(context).edit().putString(widgetId.toString() + "ItemId", "").apply()
        }

        // Offset applied to the position of the last-shown item.
        val itemIndexToShow = when (action) {
            ACTION_NEXT_ITEM -> 1
            ACTION_PREVIOUS_ITEM -> -1
            else -> 0
        }

        val item = pickItem(context, session, widgetId, itemIndexToShow)
        // When there are no items even after a reload, paging starts a section refresh and the
        // widget is left unchanged; other actions just return.
        if (item == null) {
            val canFetch = FlipboardManager.instance.user.isLoggedIn
            val shouldRefresh = action == ACTION_NEXT_ITEM || action == ACTION_PREVIOUS_ITEM
            if (canFetch && shouldRefresh) {
                FeedRefresher.refreshSection(session.section, false, false)
            }
            return
        }

        val widgetInfo = getWidgetInfo(context, widgetManager, widgetId)
        // Tapping the body opens this item in its section, while the logo opens the launcher
        // instead.
        val onTapIntent = IntentFactory.createIntent(context, item.id, session.section.sectionId, "widget").apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
            putExtra("extra_opened_from_widget", true)
            putExtra(FlipboardActivity.EXTRA_WIDGET_SIZE, widgetInfo.size.value)
            putExtra(FlipboardActivity.EXTRA_CLICK_TARGET, "main")
        }
        val onTapIntentLogo = LaunchActivity.createIntent(context, "widget").apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
            putExtra("launch_from", "widget")
            putExtra(FlipboardActivity.EXTRA_WIDGET_SIZE, widgetInfo.size.value)
            putExtra(FlipboardActivity.EXTRA_CLICK_TARGET, "logo")
        }
        // The chevrons broadcast back to this provider with the action set; onReceive maps it to
        // ACTION_PREVIOUS_ITEM or ACTION_NEXT_ITEM.
        val previousIntent = Intent(context, javaClass).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
            this.action = ACTION_PREVIOUS_ITEM.keyValue
        }
        val nextIntent = Intent(context, javaClass).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
            this.action = ACTION_NEXT_ITEM.keyValue
        }

        // Unlike the sample and loading paths, this uses else, so Medium is the fallback layout.
        val layout = when (widgetInfo.size) {
            FLWidgetSize.Small -> R.layout.appwidget_small
            FLWidgetSize.Large -> R.layout.appwidget_large
            else -> R.layout.appwidget_medium
        }

        /**
         * Set the buttons to launch appropriate intents
         */

        val widgetView = RemoteViews(context.packageName, layout).apply {
            setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, widgetId, onTapIntent, PendingIntent.FLAG_UPDATE_CURRENT))
            setOnClickPendingIntent(R.id.widget_logo, PendingIntent.getActivity(context, widgetId, onTapIntentLogo, PendingIntent.FLAG_UPDATE_CURRENT))
            // Both chevrons use the widget id as request code but have different actions, so they
            // stay two separate broadcasts.
            setOnClickPendingIntent(R.id.widget_chevron_previous,
                    PendingIntent.getBroadcast(context, widgetId, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT))
            setOnClickPendingIntent(R.id.widget_chevron_next,
                    PendingIntent.getBroadcast(context, widgetId, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT))
            setTextViewText(R.id.widget_title, item.title ?: "")

            val subtitle = AttributionTextFormatter.format(item)
            setTextViewText(R.id.widget_subtitle, subtitle)

            // A null or blank attribution hides the subtitle row.
            if (subtitle == null || subtitle.isBlank()) {
                setViewVisibility(R.id.widget_subtitle, View.GONE)
            } else {
                setViewVisibility(R.id.widget_subtitle, View.VISIBLE)
            }

            // Height stays -1 when the widget has no options, so this block is skipped and the
            // layout defaults remain.
            if (widgetInfo.height > 0) {
                if (widgetInfo.size == FLWidgetSize.Medium || widgetInfo.size == FLWidgetSize.Large) {
                    // A height of 280 gives (280-170)/55 + 17 = 19dp; Small widgets keep the size
                    // set in the layout.
                    val titleSize: Int = (widgetInfo.height - 170) / 55 + 17

                    setTextViewTextSize(R.id.widget_title, TypedValue.COMPLEX_UNIT_DIP, titleSize.toFloat())
                }
                // This runs after the blank check, so it can also hide a subtitle that has text.
                if (widgetInfo.height < 95) { // We only have enough space for the subtitle if we have at least 95dp
                    setViewVisibility(R.id.widget_subtitle, View.GONE)
                }
            }

            if (widgetInfo.size == FLWidgetSize.Large) {
                // Large only. It lists up to four distinct, trimmed, non-empty author names from
                // the session items, one per line. With six distinct names, the first four are
                // followed by a line holding the "and more" string. An empty item list gives empty
                // text.
                setTextViewText(R.id.widget_plus_list, session.items.takeIf(List<FeedItem>::isNotEmpty)?.asSequence()
                                ?.map { it.primaryItem.authorDisplayName?.trim() }
                                ?.filterNot { it.isNullOrEmpty() }
                                ?.distinct()
                                ?.joinToString("\n", "", "", 4, context.resources.getString(R.string.cover_stories_provenance_and_more)) ?: ""
                )
            }

            // The pattern and spinner are set before any push, so an early update shows the
            // loading state.
            setImageViewResource(R.id.widget_background_image, R.drawable.background_pattern)
            setViewVisibility(R.id.widget_progress_bar, View.VISIBLE)
        }

        // Yields an empty stream when the item has no image; otherwise it yields a bitmap stream
        // sized to the widget.
        val observableBackground = item.availableImage?.let { image ->
            val screenWidth = DisplayUtils.getScreenWidth()
            val screenHeight = DisplayUtils.getScreenHeight()

            // Phones always count as portrait, and tablets only when the screen is taller than it
            // is wide. Portrait reads MIN_WIDTH with MAX_HEIGHT, and otherwise MAX_WIDTH with
            // MIN_HEIGHT, the same pairing that getWidgetInfo uses.
            val isPortrait = FlipboardManager.instance.isPhone ||
                    (FlipboardManager.instance.isTablet && screenWidth < screenHeight)
            val widthKey = if (isPortrait) AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH else AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH
            val heightKey = if (isPortrait) AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT else AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
            val widthDp = widgetManager.getAppWidgetOptions(widgetId).getInt(widthKey)
            val heightDp = widgetManager.getAppWidgetOptions(widgetId).getInt(heightKey)

            var widthPX = DisplayUtils.dpToPx(widthDp.toFloat(), context)
            var heightPX = DisplayUtils.dpToPx(heightDp.toFloat(), context)

            // Limit the image to two thirds of the screen
            val maxWidthPX = if (isPortrait) screenWidth * 2 / 3 else screenHeight * 2 / 3
            // On a 1080x2340 portrait screen, the caps come to 720px wide and 1560px high.
            val maxHeightPX = if (isPortrait) screenHeight * 2 / 3 else screenWidth * 2 / 3

            // A size of 0 from missing options, or one over the cap, is replaced by the cap; for
            // example, a 900px width on that screen becomes 720.
            if (widthPX <= 0 || widthPX > maxWidthPX) {
                widthPX = maxWidthPX
            }
            if (heightPX <= 0 || heightPX > maxHeightPX) {
                heightPX = maxHeightPX
            }

            val loader = ImageManager.createRequestBuilder(context).withImage(image)
            if (!loader.existsInCache(widthPX, heightPX)) {
                // If we don't already have the image, show the loading pattern immediately
                widgetManager.updateAppWidget(widgetId, widgetView)
            }

            // A loading failure is caught by onErrorResumeNext, which sets the pattern and returns
            // an empty stream, so the chain still completes.
            loader.getBitmap(widthPX, heightPX).doOnNext { bitmap ->
                widgetView.setImageViewBitmap(R.id.widget_background_image, bitmap)
            }.onErrorResumeNext { _ ->
                setBackgroundPatternOnly(widgetView, R.id.widget_background_image, R.drawable.background_pattern)
            }
        } ?: setBackgroundPatternOnly(widgetView, R.id.widget_background_image, R.drawable.background_pattern)

        // doFinally runs on completion or error, hiding the spinner and pushing the final view.
        // When there is no image, this is the only push.
        val completedObservable = observableBackground
                .subscribeOn(Schedulers.io())
                .doOnError {
                    WidgetModule.instance.logger.info("widget image onError")
                }
                .doFinally {
                    widgetView.setViewVisibility(R.id.widget_progress_bar, View.GONE)
                    widgetManager.updateAppWidget(widgetId, widgetView)
                }

        // Subscribing starts the work on the io scheduler, and updateWidget returns without
        // waiting for it.
        completedObservable.subscribe(LoggingDisposableObserver())
    }

    /**
     * Width and height stay -1 when the manager has no options for the widget id.
     */
    private class WidgetInfo (val size: FLWidgetSize, private val width: Int, val height: Int)

    /**
     * value is sent as the widget-size extra in every tap intent.
     */
    private enum class FLWidgetSize(val value: String) {
        Small("small"),
        Medium("medium"),
        Large("large")
    }

    companion object {
        /**
         * Returns an empty Observable so it can stand in for the bitmap stream, both when there is
         * no image and as the fallback after an error.
         */
        private fun setBackgroundPatternOnly(views: RemoteViews, viewId: Int, backgroundResId: Int): Observable<Bitmap> {
            views.setImageViewResource(viewId, backgroundResId)
            return Observable.empty()
        }

        /**
         * Finds the last-shown item by id, moves by offset, wraps at the ends, and stores the
         * result as the new last-shown id.
         */
        private fun pickItem(context: Context, session: WidgetSectionUpdater, widgetId: Int, offset: Int): FeedItem? {
            val section = session.section
            section.title

            val widgetController = WidgetModule.instance

            val lastShownKey = widgetId.toString() + "ItemId"
            val prefs = WidgetModule.prefs(context)
            val lastShownId = prefs.getString(lastShownKey, "")

            // An empty session gets one reload before pickItem gives up.
            if (session.items.isEmpty()) {
                session.reloadItems()
            }

            val items = session.items
            if (items.isEmpty()) {
                widgetController.logger.warn("flattenItems is empty.")
                return null
            }

            val itemIndex = if (lastShownId != "") {
                (items as List<FeedItem>).indexOfFirst { lastShownId == it.id }
            } else {
                -1
            }

            // When no id is stored, or the stored id is not in the list, the index restarts at 0
            // whatever the offset. With 5 items, last shown at 4 and offset 1, the index is 5 ==
            // size, so the first item; at 0 with offset -1, the last item.
            val index = if (itemIndex != -1) itemIndex + offset else 0

            // Wrap around at both ends of the list
            val item = when {
                index < 0 -> items.last()
                index == items.size -> items.first()
                else -> items[index]
            }

            prefs.edit().putString(lastShownKey, item.id).apply()
            return item
        }

        private fun getWidgetInfo(context: Context, widgetManager: AppWidgetManager, widgetId: Int): WidgetInfo {
            var width = -1
            var height = -1
            // Medium is kept when the manager returns no options for this id.
            var size = FLWidgetSize.Medium

            widgetManager.getAppWidgetOptions(widgetId)?.let { options ->
                val isPortrait = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                width = if (isPortrait) options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) else options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
                height = if (isPortrait) options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) else options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)

                val manufacturer = Build.MANUFACTURER.lowercase()
                val model = Build.MODEL.lowercase()
                size = when {
                    // These Sony models always get Medium, whatever their size.
                    manufacturer == "sony" && (model.contains("c660") || model.contains("c650")) -> FLWidgetSize.Medium
                    // Checks run in order. For example, 450x500dp is Large, 300x200dp is Medium,
                    // and anything under 155dp high is Small.
                    width >= 430 && height >= 480 -> FLWidgetSize.Large
                    height >= 155 -> FLWidgetSize.Medium
                    else -> FLWidgetSize.Small
                }
            }

            return WidgetInfo(size, width, height)
        }
    }

}
