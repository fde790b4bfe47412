/*
 * Drives a home-screen feed widget. It turns system broadcasts and its own previous, next, refresh
 * and loading actions into RemoteViews that show one feed item from the widget's section. Both
 * onReceive (for the custom actions) and onUpdate send each widget id into requestWidgetUpdate,
 * which looks the section up on an io thread and then calls dispatchWidgetAction on the main
 * thread. That method picks an item through selectItem, which keeps the shown item id per widget
 * in Widget.prefs() under "<id>ItemId", and picks a layout through getWidgetSize. Logged-out or
 * first-launch users get sample views instead.
 */
package widget

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import ads.CrashReporter
import ads.IntentFactory
import app.rx.LoggingDisposableObserver
import app.rx.LoggingDisposableSingleObserver
import app.util2.PendingIntentFlags
import app.util2.DisplayUtils
import app.util2.DisplayUtils.convertPixelToDp
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.gui.section.AttributionTextFormatter
import flipboard.gui.section.SectionLinkHandler
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.toValidSectionLink
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager
import flipboard.util.Logger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import ads.AdCardView

abstract class FeedWidgetProvider : AppWidgetProvider() {



    /**
     * Size buckets chosen by getWidgetSize; value is the string sent as the widget-type extra on
     * every tap intent.
     */
    private enum class WidgetSize(val value: String) { Small("small"), Medium("medium"), Large("large") }

    /**
     * keyValue is matched against the incoming intent action in onReceive; any action with no
     * match, including the system's own widget broadcasts, maps to ACTION_WIDGET_DEFAULT.
     */
    enum class WidgetAction(val keyValue: String) {
        ACTION_NEXT_ITEM("action_next_item"),
        ACTION_PREVIOUS_ITEM("action_previous_item"),
        ACTION_WIDGET_REFRESH("action_widget_refresh"),
        ACTION_WIDGET_LOADING("action_widget_loading"),
        ACTION_WIDGET_DEFAULT("action_widget_default")
    }

    /**
     * This broadcast receiver is called by the system when a widget is clicked
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context or intent is reported as a non-fatal error and the broadcast is otherwise
        // ignored.
        if (context == null || intent == null) {
            CrashReporter.reportNonFatal(IllegalArgumentException("Context or intent was null"), "Context: $context, Intent: $intent")
            return
        }

        // Intents that the package manager can't resolve to an activity are dropped here, before
        // any logging or dispatch.
        if (context.let { intent.resolveActivity(it.packageManager) } == null) {
            return
        }

        // The log tag is Logger.tag alone for the main logger, otherwise the tag followed by the
        // logger's name; the same pattern recurs in the lifecycle callbacks below.
        val widgetLogger = Widget.service().logger()
        if (widgetLogger.isEnabled) {
            Log.d(if (widgetLogger === Logger.main) Logger.tag else "${Logger.tag}: ${widgetLogger.name}", "onReceived, $intent")
        }

        val widgetAction = WidgetAction.values().find { action -> action.keyValue == intent.action } ?: WidgetAction.ACTION_WIDGET_DEFAULT

        // Unrecognised actions get a crash breadcrumb and go to the base AppWidgetProvider, which
        // calls back into onUpdate, onDeleted and the other callbacks here; its exceptions are
        // reported rather than thrown out of the receiver.
        if (widgetAction == WidgetAction.ACTION_WIDGET_DEFAULT) {
            val offerDebugInfo = FlipboardManager.instance.crashInfo.breadcrumbs
            offerDebugInfo.add("Default widget action: ${intent.action ?: ""}")
            try {
                super.onReceive(context, intent)
            } catch (e: Exception) {
                CrashReporter.reportNonFatal(e)
            }
            return
        }

        // If getInstance throws, the manager stays null and no widget is redrawn, but the
        // preference check at the end of onReceive still runs.
        var appWidgetManager: AppWidgetManager? = null
        try {
            appWidgetManager = AppWidgetManager.getInstance(context)
        } catch (e: NullPointerException) {
            CrashReporter.reportNonFatal(IllegalArgumentException("AppWidgetManager maybe null", e))
        }

        // The previous and next intents built in dispatchWidgetAction put their id under the key
        // "appWidgetIds", the same string as this platform constant, so those taps land back here
        // with their widget id.
        val widgetIds = intent.extras?.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS)
        if (appWidgetManager != null && widgetIds != null) {
            for (widgetId in widgetIds) {
                requestWidgetUpdate(context, appWidgetManager, widgetAction, widgetId)
            }
        }

        // After the first previous or next tap, the widget preference page opens as long as no
        // update interval has been saved under this key.
        val hasSetWidgetUpdateTime = Widget.prefs().contains("pref_key_widget_update_interval_millis")
        if ((widgetAction == WidgetAction.ACTION_PREVIOUS_ITEM || widgetAction == WidgetAction.ACTION_NEXT_ITEM) && !hasSetWidgetUpdateTime) {
            FLPreferenceActivity.launch(context, FLPreferenceActivity.Page.Widget)
        }
    }

    /**
     * This is where all calls are dispatched on a widget.
     *
     * Both onReceive and onUpdate pass through here
     */
    @SuppressLint("CheckResult")
    private fun requestWidgetUpdate(context: Context, manager: AppWidgetManager, action: WidgetAction, widgetId: Int) {
        // The section lookup runs on an io thread, and the views are built on the main thread.
        // Single.fromObservable takes exactly one emitted section; an empty or failing lookup goes
        // to the logging observer and leaves the widget unchanged.
        Single.fromObservable(Widget.service().sectionFor(context, widgetId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { sectionListUpdater -> dispatchWidgetAction(context, manager, action, widgetId, sectionListUpdater) }
                .subscribe(LoggingDisposableSingleObserver())
    }

    /**
     * Builds and pushes the widget's RemoteViews for one action. The checks run in a fixed order:
     * sample views, then loading views, then a real item. A real item gets its tap targets, text,
     * sizing and a background image.
     */
    private fun dispatchWidgetAction(context: Context, manager: AppWidgetManager, action: WidgetAction, widgetId: Int, sectionUpdater: WidgetSectionUpdater) {
        val flipboardManager = FlipboardManager.instance
        // Users who are not logged in, or who are on the first launch, always see the sample
        // layout, whatever the action.
        if (!flipboardManager.currentUser.isLoggedIn || flipboardManager.isFirstLaunch) {
            manager.updateAppWidget(widgetId, buildSampleViews(context, manager, widgetId))
            return
        }

        if (action == WidgetAction.ACTION_WIDGET_LOADING) {
            manager.updateAppWidget(widgetId, buildLoadingViews(context, manager, widgetId))
            return
        }

        if (action == WidgetAction.ACTION_WIDGET_REFRESH) {
            // An empty stored id makes selectItem treat the widget as having no current item, so a
            // refresh restarts at the first item.
            Widget.prefs().edit().putString("${widgetId}ItemId", "").apply()
        }

        // The offset is +1 for next, -1 for previous and 0 otherwise; selectItem applies it to the
        // index of the stored item.
        val feedItem = selectItem(sectionUpdater, widgetId, when (action) {
            WidgetAction.ACTION_NEXT_ITEM -> 1
            WidgetAction.ACTION_PREVIOUS_ITEM -> -1
            else -> 0
        })

        // With no items, a previous or next tap asks FeedRefresher to reload the section; the
        // widget keeps what it showed before.
        if (feedItem == null) {
            val actionMayCauseRefresh = action == WidgetAction.ACTION_NEXT_ITEM || action == WidgetAction.ACTION_PREVIOUS_ITEM
            if (flipboardManager.currentUser.isLoggedIn && actionMayCauseRefresh) {
                FeedRefresher.refreshSection(sectionUpdater.section, false, false)
            }
            return
        }

        val dimensionInfo = this.getWidgetSize(context, manager, widgetId)
        val link = feedItem.detailSectionLink
        // Storyboard items with a detail link open that section link, and video items open through
        // AdCardView. For video, the remote id of the more-stories link is passed only when the
        // section meta has videoIcon false, otherwise null. All other items open through
        // IntentFactory, with the widget id, size and a "main" tap type as extras.
        val intent = when {
            feedItem.isStoryboardSection && link != null -> SectionLinkHandler.build(link.toValidSectionLink()!!).createIntent(
                    context, "widget")
            feedItem.isVideo -> {
                val sectionId = sectionUpdater.section.sectionId
                val urlToVideo = feedItem.moreStoriesSectionLink?.remoteid
                        ?.takeUnless { sectionUpdater.section.meta.videoIcon }
                AdCardView.createIntent(context, sectionId, urlToVideo, feedItem.id, feedItem, feedItem.videoUrl, "widget", true, false)
            }
            else -> IntentFactory.createIntent(context, feedItem.id, sectionUpdater.section.sectionId, "widget").apply {
                putExtra("appWidgetIds", intArrayOf(widgetId))
                putExtra("extra_opened_from_widget", true)
                putExtra(FlipboardActivity.extraWidgetType, dimensionInfo.size.value)
                putExtra(FlipboardActivity.extraWidgetTapType, "main")
            }
        }

        val homeIntent = LaunchActivity.createIntent(context, "widget").apply {
            putExtra("appWidgetIds", intArrayOf(widgetId))
            putExtra("launch_from", "widget")
            putExtra(FlipboardActivity.extraWidgetType, dimensionInfo.size.value)
            putExtra(FlipboardActivity.extraWidgetTapType, "logo")
        }

        // Previous and next are broadcasts back to this same provider subclass (javaClass). Their
        // differing actions keep the two PendingIntents distinct even though both use widgetId as
        // the request code.
        val previousItemIntent = Intent(context, javaClass).apply {
            putExtra("appWidgetIds", intArrayOf(widgetId))
            this.action = WidgetAction.ACTION_PREVIOUS_ITEM.keyValue
        }
        val nextItemIntent = Intent(context, javaClass).apply {
            putExtra("appWidgetIds", intArrayOf(widgetId))
            this.action = WidgetAction.ACTION_NEXT_ITEM.keyValue
        }

        val views = RemoteViews(context.packageName, when (dimensionInfo.size) {
            WidgetSize.Small -> R.layout.appwidget_small
            WidgetSize.Medium -> R.layout.appwidget_medium
            WidgetSize.Large -> R.layout.appwidget_large
        })

        // Using widgetId as the request code gives each widget its own PendingIntents.
        // FLAG_UPDATE_CURRENT swaps in the newest extras when the same PendingIntent is requested
        // again.
        views.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, widgetId, intent, PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false)))
        views.setOnClickPendingIntent(R.id.widget_logo, PendingIntent.getActivity(context, widgetId, homeIntent, PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false)))

        views.setOnClickPendingIntent(R.id.widget_chevron_previous, PendingIntent.getBroadcast(context, widgetId, previousItemIntent, PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false)))
        views.setOnClickPendingIntent(R.id.widget_chevron_next, PendingIntent.getBroadcast(context, widgetId, nextItemIntent, PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false)))

        views.setTextViewText(R.id.widget_title, feedItem.title.orEmpty())

        val subtitle = AttributionTextFormatter.format(feedItem)
        views.setTextOrHide(R.id.widget_subtitle, subtitle)

        // Height is -1 when no widget options were found, which skips the text scaling. Title size
        // is 17 + (height - 170) / 55 with integer division; height 280 gives 17 + 2 = 19, and
        // height 155 gives 17 + 0 = 17.
        if (dimensionInfo.height > 0) {
            if (dimensionInfo.size == WidgetSize.Medium || dimensionInfo.size == WidgetSize.Large) {
                views.setTextViewTextSize(R.id.widget_title, TypedValue.COMPLEX_UNIT_DIP, (17 + (dimensionInfo.height - 170) / 55).toFloat())
            }
            // Widgets shorter than 95 have no room for the subtitle, so it is hidden even when
            // setTextOrHide made it visible.
            if (dimensionInfo.height < 95) {
                views.setViewVisibility(R.id.widget_subtitle, View.GONE)
            }
        }
        if (dimensionInfo.size == WidgetSize.Large) {
            views.setTextViewText(R.id.widget_plus_list, buildPlusListText(sectionUpdater, context))
        }

        // The pattern background and a visible progress bar are set first; they stay until an
        // image arrives or loading ends in doFinally.
        views.setImageViewResource(R.id.widget_background_image, R.drawable.background_pattern)
        views.setViewVisibility(R.id.widget_progress_bar, View.VISIBLE)

        // Only an available image with a valid URL is loaded; otherwise the pattern stays and an
        // empty observable stands in, so the same doFinally still hides the progress bar.
        val widgetImageObservable = feedItem.availableImage
                ?.takeIf(Image::hasValidUrl)
                ?.let { image ->
                    val screenWidth = DisplayUtils.screenWidth()
                    val screenHeight = DisplayUtils.screenHeight()
                    val isPortrait = manager.getAppWidgetOptions(widgetId)
                            .getInt(if (flipboardManager.isPhone || flipboardManager.isTablet && screenWidth < screenHeight) AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH else AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
                            .convertPixelToDp(context)
                    val isLandscape = manager.getAppWidgetOptions(widgetId)
                            .getInt(if (flipboardManager.isPhone || flipboardManager.isTablet && screenWidth < screenHeight) AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT else AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
                            .convertPixelToDp(context)
                    // The caps are two thirds of the screen's dimensions, with width and height
                    // swapped when the device is a tablet with width ≥ height. On a 1080 x 2340
                    // phone, targetWidth = 720 and targetHeight = 1560.
                    val targetWidth = (if (flipboardManager.isPhone || flipboardManager.isTablet && screenWidth < screenHeight) screenWidth * 2 else screenHeight * 2) / 3
                    val targetHeight = (if (flipboardManager.isPhone || flipboardManager.isTablet && screenWidth < screenHeight) screenHeight * 2 else screenWidth * 2) / 3

                    // A widget option value within 1..cap is used as is; 0, negative or larger
                    // values fall back to the cap. With the caps above, 300 stays 300 and 0
                    // becomes 720.
                    val widgetWidth = if (isPortrait in 1..targetWidth.toInt()) isPortrait else targetWidth.toInt()
                    val widgetHeight = if (isLandscape in 1..targetHeight.toInt()) isLandscape else targetHeight.toInt()

                    val builder = ImageManager.createRequestBuilder(context).withImage(image)
                    // On a cache miss, the views are pushed now so the pattern and spinner show
                    // while the bitmap downloads; a cached image skips this extra update.
                    if (!builder.existsInCache(widgetWidth, widgetHeight)) {
                        manager.updateAppWidget(widgetId, views)
                    }

                    // WidgetBitmapConsumer writes each bitmap into the shared views, which are
                    // pushed only later by hideProgressBar. A load error resumes with the pattern
                    // background instead of failing the stream.
                    builder.fadeIn()
                            .getBitmap(widgetWidth, widgetHeight)
                            .doOnNext(WidgetBitmapConsumer(views))
                            .onErrorResumeNext {
                                setDefaultImage(views, R.id.widget_background_image, R.drawable.background_pattern)
                            }
                }
                ?: setDefaultImage(views, R.id.widget_background_image, R.drawable.background_pattern)

        // doFinally runs on completion or error, so the final push with the progress bar hidden
        // happens on every path.
        widgetImageObservable
                .doOnError(ImageErrorLogger)
                .doFinally {
                    hideProgressBar(views, manager, widgetId)
                }
                .subscribe(LoggingDisposableObserver())
    }

    /**
     * Lists distinct trimmed author names of the section's items, one per line. At most four are
     * shown, and the more-stories string is appended after a fifth line break when there are more.
     * Six distinct authors give "A\nB\nC\nD\n" plus that string; exactly four give no suffix.
     */
    private fun buildPlusListText(widgetSection: WidgetSectionUpdater, context: Context): String {
        val items = widgetSection.items
        if (items.isEmpty()) {
            return ""
        }

        // Names are trimmed before filtering, so whitespace-only names become empty and are
        // dropped with null ones; distinct then keeps first occurrences in item order.
        val authorNames = items.asSequence()
                .map(AuthorNameMapper)
                .filterNot(BlankStringPredicate)
                .distinct()

        val restString = context.resources.getString(R.string.cover_stories_provenance_and_more)
        return authorNames.joinToString(separator = "\n", limit = 4, truncated = restString)
    }

    override fun onEnabled(context: Context?) {
        val secondsLoggingEnabled = Widget.service().logger()
        if (secondsLoggingEnabled.isEnabled) {
            Log.d(if (secondsLoggingEnabled === Logger.main) Logger.tag else "${Logger.tag}: ${secondsLoggingEnabled.name}", "onEnabled")
        }
        super.onEnabled(context)
        // The service is told after the base call that widgets of this provider are now enabled.
        Widget.service().onWidgetsEnabled()
    }

    override fun onDisabled(context: Context) {
        val secondsLoggingEnabled = Widget.service().logger()
        if (secondsLoggingEnabled.isEnabled) {
            Log.d(if (secondsLoggingEnabled === Logger.main) Logger.tag else "${Logger.tag}: ${secondsLoggingEnabled.name}", "onDisabled")
        }
        super.onDisabled(context)
    }

    /**
     * Each id goes through the default action, so selectItem gets offset 0 and the widget shows
     * its stored item again, or the first item.
     */
    override fun onUpdate(context: Context, widgetManager: AppWidgetManager, ids: IntArray) {
        for (widgetId in ids) {
            requestWidgetUpdate(context, widgetManager, WidgetAction.ACTION_WIDGET_DEFAULT, widgetId)
        }
    }

    /**
     * A resize or other options change simply redraws that one widget, which re-runs getWidgetSize
     * with the new bounds.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val secondsLoggingEnabled = Widget.service().logger()
        if (secondsLoggingEnabled.isEnabled) {
            Log.d(if (secondsLoggingEnabled === Logger.main) Logger.tag else "${Logger.tag}: ${secondsLoggingEnabled.name}", "onDeleted")
        }

        super.onDeleted(context, appWidgetIds)

        // The per-widget section and item keys are removed for each deleted id before the service
        // is told which ids went away.
        for (widgetId in appWidgetIds) {
            Widget.prefs().edit().remove("${widgetId}Section").apply()
            Widget.prefs().edit().remove("${widgetId}ItemId").apply()
        }
        Widget.service().onWidgetsDeleted(appWidgetIds)
    }

    /**
     * Reads the widget's current bounds and buckets them. In portrait it uses min width and max
     * height, in landscape max width and min height. Large needs width ≥ 430 and height ≥ 480;
     * otherwise height < 155 is Small and everything else Medium. Missing options give Medium with
     * -1 for both values.
     */
    private fun getWidgetSize(context: Context, widgetManager: AppWidgetManager, widgetId: Int): WidgetLayoutInfo {
        var size = WidgetSize.Medium
        var actualMinWidth = -1
        var actualMinHeight = -1
        val options = widgetManager.getAppWidgetOptions(widgetId)
        if (options != null) {
            val orientation = context.resources.configuration.orientation
            val isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT
            actualMinWidth = options.getInt(if (isPortrait) AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH else AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
            val actualMinHeightOptionPortrait = if (isPortrait) AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT else AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
            actualMinHeight = options.getInt(actualMinHeightOptionPortrait)

            val manufacturer = Build.MANUFACTURER.lowercase()
            val model = Build.MODEL.lowercase()
            // On Sony models whose name contains c660 or c650, Medium is kept regardless of the
            // measured bounds.
            if (manufacturer == "sony" && (model.contains("c660") || model.contains("c650"))) {
                size = WidgetSize.Medium
            } else if (actualMinWidth >= 430 && actualMinHeight >= 480) {
                size = WidgetSize.Large
            } else if (actualMinHeight < 155) {
                size = WidgetSize.Small
            }
        }
        return WidgetLayoutInfo(size, actualMinWidth, actualMinHeight)
    }

    /**
     * Returns the item to show after moving by the offset from the stored item and saves its id,
     * or returns null when the section has no items even after a reload.
     */
    private fun selectItem(currentWidgetSection: WidgetSectionUpdater, widgetId: Int, currentWidgetIndexOffset: Int): FeedItem? {
        // The section is loaded before its items are read; an empty item list gets one reload
        // attempt before giving up.
        currentWidgetSection.section.ensureLoaded()

        val prefs = Widget.prefs()
        val currentItemId = prefs.getString("${widgetId}ItemId", "")

        if (currentWidgetSection.items.isEmpty()) {
            currentWidgetSection.reloadItems()
        }

        val flattenItems = currentWidgetSection.items
        if (flattenItems.isEmpty()) {
            val logger = Widget.service().logger()
            if (logger.isEnabled) {
                Log.e(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "flattenItems is empty.")
            }
            return null
        }

        val isEmptyCurrentItem = currentItemId == ""

        // An empty or unknown stored id yields -1, which resets to index 0 whatever the offset, so
        // an action never moves past a missing item.
        val indexOfCurrentItem = if (isEmptyCurrentItem) -1 else flattenItems.indexOfFirst { feedItem -> feedItem.id == currentItemId }

        val currentWidgetIndex = if (indexOfCurrentItem == -1) 0 else indexOfCurrentItem + currentWidgetIndexOffset
        // Movement stops at both ends. With items [A, B, C], stored B and offset +1 gives C;
        // stored C and +1 gives index 3, which equals the size, so C again; stored A and -1 gives
        // A.
        val feedItem = when {
            currentWidgetIndex < 0 -> flattenItems.first()
            currentWidgetIndex == flattenItems.size -> flattenItems.last()
            else -> flattenItems[currentWidgetIndex]
        }

        // Saving the chosen id is what lets the next previous or next action step from this item.
        Widget.prefs().edit().putString("${widgetId}ItemId", feedItem.id).apply()

        return feedItem
    }

    /**
     * Loading layout in the matching size bucket; only its logo is clickable, opening the launch
     * activity with tap type "logo".
     */
    private fun buildLoadingViews(context: Context, widgetManager: AppWidgetManager, widgetId: Int): RemoteViews {
        val dimensionInfo = getWidgetSize(context, widgetManager, widgetId)

        val intent = LaunchActivity.createIntent(context, "widget").apply {
            putExtra("appWidgetIds", intArrayOf(widgetId))
            putExtra("launch_from", "widget")
            putExtra(FlipboardActivity.extraWidgetType, dimensionInfo.size.value)
            putExtra(FlipboardActivity.extraWidgetTapType, "logo")
        }

        val layoutId = when (dimensionInfo.size) {
            WidgetSize.Small -> R.layout.appwidget_loading_small
            WidgetSize.Medium -> R.layout.appwidget_loading_medium
            WidgetSize.Large -> R.layout.appwidget_loading_large
        }
        val rv = RemoteViews(context.packageName, layoutId)

        // Set logo click behavior
        val launcherPendingIntent = PendingIntent.getActivity(context, widgetId, intent,
                PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false))
        rv.setOnClickPendingIntent(R.id.appwidget_loading_logo, launcherPendingIntent)

        return rv
    }

    /**
     * Sample layout for logged-out or first-launch users. The body and the call-to-action share
     * one PendingIntent to LaunchActivity with tap type "sample".
     */
    private fun buildSampleViews(context: Context, widgetManager: AppWidgetManager, widgetId: Int): RemoteViews {
        val dimensionInfo = getWidgetSize(context, widgetManager, widgetId)

        val intent = Intent(context, LaunchActivity::class.java).apply {
            putExtra("appWidgetIds", intArrayOf(widgetId))
            putExtra("launch_from", "widget")
            putExtra(FlipboardActivity.extraWidgetType, dimensionInfo.size.value)
            putExtra(FlipboardActivity.extraWidgetTapType, "sample")
        }

        val layoutId = when (dimensionInfo.size) {
            WidgetSize.Small -> R.layout.appwidget_sample_small
            WidgetSize.Medium -> R.layout.appwidget_sample_medium
            WidgetSize.Large -> R.layout.appwidget_sample_large
        }
        val rv = RemoteViews(context.packageName, layoutId)

        // Set sample and call-to-action click behavior
        val pendingIntent = PendingIntent
                .getActivity(context, widgetId, intent,
                        PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false))
        rv.setOnClickPendingIntent(R.id.appwidget_sample, pendingIntent)
        rv.setOnClickPendingIntent(R.id.appwidget_sample_cta, pendingIntent)

        // Medium and Large use 20 and 12 plus (height - 170) / 55; Small uses 13 and 9 plus
        // (height - 80) / 15. A Small height of 110 adds 30 / 15 = 2, giving 15 and 11.
        if (dimensionInfo.height > 0) {
            if (dimensionInfo.size == WidgetSize.Medium || dimensionInfo.size == WidgetSize.Large) {
                val bonusTextSize = (dimensionInfo.height - 170) / 55
                rv.setTextViewTextSize(R.id.appwidget_sample_title, TypedValue.COMPLEX_UNIT_DIP, (20 + bonusTextSize).toFloat())
                rv.setTextViewTextSize(R.id.appwidget_sample_subtitle, TypedValue.COMPLEX_UNIT_DIP, (12 + bonusTextSize).toFloat())
            } else {
                val bonusTextSize = (dimensionInfo.height - 80) / 15
                rv.setTextViewTextSize(R.id.appwidget_sample_title, TypedValue.COMPLEX_UNIT_DIP, (13 + bonusTextSize).toFloat())
                rv.setTextViewTextSize(R.id.appwidget_sample_subtitle, TypedValue.COMPLEX_UNIT_DIP, (9 + bonusTextSize).toFloat())
            }
        }

        return rv
    }

    /**
     * Sets the fallback drawable at once and returns an empty observable, which completes
     * immediately, so it can stand in for the bitmap stream.
     */
    private fun setDefaultImage(remoteViews: RemoteViews, imageViewResId: Int, defaultResId: Int): Observable<Bitmap> {
        remoteViews.setImageViewResource(imageViewResId, defaultResId)
        return Observable.empty()
    }

    /**
     * Null or blank text hides the view; any other text makes it visible again after an earlier
     * hide.
     */
    private fun RemoteViews.setTextOrHide(viewId: Int, text: CharSequence?) {
        setTextViewText(viewId, text)
        setViewVisibility(viewId, if (text.isNullOrBlank()) View.GONE else View.VISIBLE)
    }

    /**
     * Size bucket plus the measured width and height from getWidgetSize, both -1 when the widget
     * had no options.
     */
    private class WidgetLayoutInfo(val size: WidgetSize, private val width: Int, val height: Int)

    /**
     * [Consumer] that will update the widgets RemoteViews backgrounds when an image is received
     */
    private class WidgetBitmapConsumer(private val views: RemoteViews) : Consumer<Bitmap> {
        /**
         * Only changes the held views; nothing reaches the screen until updateAppWidget is called
         * with them.
         */
        override fun accept(it: Bitmap) {
            views.setImageViewBitmap(R.id.widget_background_image, it)
        }
    }

    companion object {
        /**
         * Hides the spinner and pushes the views, including any bitmap already set by
         * WidgetBitmapConsumer.
         */
        private fun hideProgressBar(views: RemoteViews, widgetManager: AppWidgetManager, widgetId: Int) {
            views.setViewVisibility(R.id.widget_progress_bar, View.GONE)
            widgetManager.updateAppWidget(widgetId, views)
        }

        /**
         * Only logs, and only when the widget logger is enabled; it does not handle the error
         * itself.
         */
        private val ImageErrorLogger: Consumer<Throwable> = Consumer {
            val secondsLoggingEnabled = Widget.service().logger()
            if (secondsLoggingEnabled.isEnabled) {
                Log.d(if (secondsLoggingEnabled === Logger.main) Logger.tag else "${Logger.tag}: ${secondsLoggingEnabled.name}", "widget image onError")
            }
        }
    }
}

/**
 * Trimmed author display name of the item's primary item, or null when that item has none.
 */
private val AuthorNameMapper: (FeedItem) -> String? = { it.primaryItem.authorDisplayName?.trim() }

/**
 * True for null or empty strings; used with filterNot to drop names that can't be shown.
 */
private val BlankStringPredicate: (String?) -> Boolean = { it.isNullOrEmpty() }
