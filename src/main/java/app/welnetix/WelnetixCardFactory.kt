/*
 * Builds three-story card content for the card SDK and pushes it to the card host. updateCards is
 * the entry point: it matches the requested card ids against the saved card list, and for each
 * match loadCards fetches a feed on the IO scheduler. On the computation scheduler it then maps
 * the feed entries to WelnetixPostItems and fills a CardContent with image, title, link,
 * relative-time and deep-link columns plus a launch row. syncFirstLaunchTopics refreshes every
 * saved card first. It then adds editors' picks and the stored first-launch topics as sections of
 * the current user and clears that preference.
 */
package app.welnetix

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import ads.WelnetixStrings
import ads.CrashReporter
import app.json.JsonHelper
import prefs.PreferenceKey
import app.rx.LoggingDisposableObserver
import app.util.getRelativeTime
import app.util2.DisplayUtils
import app.util2.nullIfBlank
import app.util2.observeOnComputation
import app.util2.subscribeOnIo
import flipboard.activities.AccountLoginActivity
import flipboard.boxer.welnetix.WelnetixCustomizeActivity
import flipboard.boxer.welnetix.WelnetixTopicPickerActivity
import flipboard.boxer.network.BoxerClient
import flipboard.briefings.app.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import java.util.TimeZone
import welnetix.cards.CardContent
import welnetix.cards.CardContentManager
import welnetix.cards.CardSdk
import welnetix.cards.CardSdkUnsupportedException
import welnetix.cards.ImageData
import welnetix.cards.LinkData
import welnetix.cards.TextData

object WelnetixCardFactory {

    /**
     * Returns null unless exactly three items are given, and loadCards passes at most three, so a
     * feed with fewer mappable items produces no card update. Items fill fixed slots in order:
     * index 0 is the main story, 1 and 2 the smaller ones, then the launch row.
     */
    private fun buildCard(
        context: Context,
        deepLinkUrl: String,
        welnetixPostItems: List<WelnetixPostItem>,
        cardId: Int,
        showDefaultTopic: Boolean,
        isFreeTopic: Boolean
    ) =
        if (welnetixPostItems.size == 3) {
            CardContent(cardId).apply {
                addMainItem(this, context, welnetixPostItems[0])
                addSecondItem(this, context, welnetixPostItems[1])
                addThirdItem(this, context, welnetixPostItems[2])
                addLaunchAction(this, context, deepLinkUrl, showDefaultTopic, isFreeTopic)
            }
        } else {
            null
        }

    /**
     * Only the first image is used, and the result is null when the item has no images. Example on
     * a 1080-pixel screen: the main item asks for 1080x607 (1080 / 1.777… = 607.5, truncated).
     * Other items take 360 wide (1080 × 0.33333334 truncated) and 202 high.
     */
    private fun imageUrl(welnetixPostItem: WelnetixPostItem, isMainItem: Boolean): String? =
        welnetixPostItem.images?.firstOrNull()?.let {
            var imageWidth = DisplayUtils.screenWidth()
            if (!isMainItem) {
                // if this is not main item, make thumbnail 1/3 of the width
                imageWidth = (imageWidth * 0.33333334f).toInt()
            }
            // Defines aspect ratio as 16:9 by dividing image width by 16/9
            val imageHeight = (imageWidth / (16f / 9))
            // The with block lets xdpi and ydpi be read straight from the display metrics.
            with(DisplayUtils.displayMetrics) {
                it.buildUrl(imageWidth, imageHeight.toInt(), xdpi, ydpi)
            }
        }

    /**
     * Prefers the section link URL unless it contains the CDN host, compared ignoring case.
     * Otherwise it falls back to the source URL unless that contains the CDN or short-link host,
     * compared case-sensitively. It returns null when both are rejected or absent.
     */
    private fun linkUrl(welnetixPostItem: WelnetixPostItem): String? =
        welnetixPostItem.sectionLink?.url?.takeIf { !it.contains("cdn.reader.example", true) }
            ?: welnetixPostItem.sourceUrl
                ?.takeIf { !it.contains("cdn.reader.example") && !it.contains("short.reader.example") }

    /**
     * Fire-and-forget: the subscription is not kept, and errors go to the logging observer.
     */
    private fun loadCards(
        context: Context,
        cardContentManager: CardContentManager,
        remoteId: String,
        cardId: Int,
        showDefaultTopic: Boolean,
        isFreeTopics: Boolean
    ) {
        // Null or empty streams are turned into an empty list and then filtered out, so such a
        // response never reaches the card.
        @Suppress("UNCHECKED_CAST")
        val feedItemsStream = (if (remoteId == "editorsPicks") {
            // rawOffset is in milliseconds and the integer division truncates to whole hours. For
            // example, +5:30 (19800000 ms) sends "5", and -3:30 sends "-3". Daylight saving time
            // is not part of rawOffset.
            val raw = (TimeZone.getDefault().rawOffset / 1000 / 60 / 60).toLong()
            BoxerClient.client.updateEditorsPicks(raw.toString())
        } else {
            BoxerClient.client.updateFeed(remoteId)
        })
            .subscribeOnIo()
            .map { it.getStream() ?: emptyList() }
            .filter { it.isNotEmpty() } as Observable<List<FeedItem>>
        feedItemsStream
            .observeOnComputation()
            .doOnNext { feedItems ->
                val deepLinkUrl = feedItems.firstOrNull { it.type == "metadata" }?.section?.remoteid?.let { "flipboard://showSection/$it" }
                deepLinkUrl?.let {
                    // mapNotNull runs before take(3), so entries the mapper rejects are skipped
                    // and later entries fill their places.
                    val welnetixPostItems = feedItems.mapNotNull { item ->
                        WelnetixPostItemMapper.fromFeedItem(item)
                    }.take(3)
                    val card =
                        buildCard(context, deepLinkUrl, welnetixPostItems, cardId, showDefaultTopic, isFreeTopics)
                    card?.let { cardContentManager.updateCardContent(context, card) }
                }
            }.subscribe(LoggingDisposableObserver())
    }

    /**
     * The column always receives a TextData entry, even when the value is blank and the intent is
     * null; text and intent are set only when present.
     */
    private fun addRow(card: CardContent, columnName: String, value: String?, intent: Intent?) {
        card.put(
            columnName,
            TextData().apply {
                if (!value.isNullOrBlank()) {
                    setText(value)
                }
                if (intent != null) {
                    setIntent(intent)
                }
            })
    }

    /**
     * The intent carries only the parsed URL as its data. A null or blank URL gives a row with no
     * intent.
     */
    private fun addActionData(card: CardContent, columnName: String, value: String?, url: String?) {
        addRow(card, columnName, value, if (!url.isNullOrBlank()) Intent().setData(Uri.parse(url)) else null)
    }

    /**
     * Stores the given string (here an image URL) as the text of an ImageData. When it is blank,
     * no entry is put for the column.
     */
    private fun addTextData(card: CardContent, columnName: String, value: String?) {
        if (!value.isNullOrBlank()) {
            card.put(columnName, ImageData().setText(value))
        }
    }

    /**
     * Nothing is put when the URL is null or blank.
     */
    private fun addLinkData(card: CardContent, columnName: String, url: String?) {
        if (!url.isNullOrBlank()) {
            card.put(
                columnName,
                LinkData().setIntent(Intent().setData(Uri.parse(url)))
            )
        }
    }

    /**
     * Main-story columns are 1, 3, 4, 7 and 8. The link URL is placed as row text with no intent,
     * and the only intent-bearing column is the deep link in tag_data_8.
     */
    private fun addMainItem(card: CardContent, context: Context, item: WelnetixPostItem) {
        addTextData(card, "tag_data_1", imageUrl(item, true))
        addActionData(card, "tag_data_3", item.title, null)
        addActionData(card, "tag_data_4", linkUrl(item), null)
        addActionData(card, "tag_data_7", item.timestamp?.let { getRelativeTime(it, context) }, null)
        addLinkData(card, "tag_data_8", item.deepLinkUrl)
    }

    /**
     * Same layout as the main item but with a thumbnail-width image, in columns 21 and 24–27.
     */
    private fun addSecondItem(card: CardContent, context: Context, item: WelnetixPostItem) {
        addTextData(card, "tag_data_21", imageUrl(item, false))
        addActionData(card, "tag_data_24", item.title, null)
        addActionData(card, "tag_data_25", linkUrl(item), null)
        addActionData(
            card,
            "tag_data_26",
            item.timestamp?.let { getRelativeTime(it, context) },
            null
        )
        addLinkData(card, "tag_data_27", item.deepLinkUrl)
    }

    /**
     * Same layout as the second item, in columns 28 and 31–34.
     */
    private fun addThirdItem(card: CardContent, context: Context, item: WelnetixPostItem) {
        addTextData(card, "tag_data_28", imageUrl(item, false))
        addActionData(card, "tag_data_31", item.title, null)
        addActionData(card, "tag_data_32", linkUrl(item), null)
        addActionData(
            card,
            "tag_data_33",
            item.timestamp?.let { getRelativeTime(it, context) },
            null
        )
        addLinkData(card, "tag_data_34", item.deepLinkUrl)
    }

    /**
     * Fills tag_data_35 in one of three ways. With showDefaultTopic it opens the topic picker on
     * first launch, or the customize screen otherwise, with the search hint text. A logged-out
     * user on a non-free topic gets the login screen. Everyone else gets a view-more row whose
     * intent carries the section deep link.
     */
    private fun addLaunchAction(
        card: CardContent,
        context: Context,
        url: String,
        showDefaultTopic: Boolean,
        isFreeTopics: Boolean
    ) {
        val manager = FlipboardManager.instance
        val applicationId = manager.appContext.packageName
        if (showDefaultTopic) {
            val activityName =
                if (manager.isFirstLaunch) WelnetixTopicPickerActivity::class.java else WelnetixCustomizeActivity::class.java
            // An explicit component built from the app context's package name, so the intent
            // targets this app's activity.
            val intent = Intent().setComponent(ComponentName(applicationId, activityName.name))
            addRow(
                card,
                "tag_data_35",
                context.getString(R.string.search_bar_input_hint_text),
                intent
            )
        } else {
            val linkText = WelnetixStrings.getWelnetixViewMoreButtonText(context)
            if(!FlipboardManager.instance.currentUser.isLoggedIn && !isFreeTopics) {
                addRow(card, "tag_data_35", linkText, AccountLoginActivity.createIntent(context, "welnetix_view_more", false))
            } else {
                addActionData(card, "tag_data_35", linkText, url)
            }
        }
    }

    /**
     * A fresh CardSdk is created on each call. Only CardSdkUnsupportedException is caught, and any
     * other exception propagates to the caller.
     */
    fun isAvailable(context: Context): Boolean {
        val cardManager = CardSdk()
        // A CardSdkUnsupportedException thrown by either call makes the card unavailable.
        return try {
            cardManager.initialize(context)
            cardManager.isFeatureEnabled(1)
        } catch (e: CardSdkUnsupportedException) {
            false
        }
    }

    /**
     * Does nothing when the card SDK is unavailable, so the stored topics stay in preferences
     * until a later call succeeds.
     */
    fun syncFirstLaunchTopics(context: Context, navFrom: String) {
        if (isAvailable(context)) {
            val welnetixCards = WelnetixCardManager.getInstanceCardList()
            val welnetixCardIds = welnetixCards.map { it.cardId }
            val cardManager = CardContentManager.getInstance()
            // Every saved card id is refreshed before any sections are added.
            updateCards(context, cardManager, welnetixCardIds)

            // Only cards whose remoteId is "editorsPicks" become sections. Their position at the
            // head of the list decides the order in which they are added.
            var allTopic =
                welnetixCards.asSequence().filter { it.remoteId == "editorsPicks" }.map {
                    Section(it.remoteId, null, it.title, null, null, false)
                }.toList()

            val welnetixPickedTopicsPrefKey = PreferenceKey.getString(PreferencesStore.getUserPreferences(), "welnetix_first_launch_topics")
            // A missing, blank or unparseable-to-null preference gives an empty topic list.
            val pickedTopics = JsonHelper.fromJson(
                welnetixPickedTopicsPrefKey?.nullIfBlank(),
                PickedTopics::class.java
            )?.pickedTopics ?: emptyList()
            // A stored picked topic is added only when its remoteid does not match a section
            // already in the list.
            allTopic = allTopic.plus(
                pickedTopics.asSequence().filter { topicInfo ->
                    allTopic.firstOrNull { section ->
                        topicInfo.remoteid == section.remoteId
                    } == null
                }.map { topicInfo -> Section(topicInfo) }.toList()
            )
            // Sections the user already has are skipped. The flag argument is true only for the
            // final list entry, so if that entry already exists, no addSection call receives true.
            allTopic.forEachIndexed { index, topic ->
                if (FlipboardManager.instance.currentUser.findSection(topic.remoteId) == null) {
                    FlipboardManager.instance.currentUser.addSection(
                        topic, true, index == allTopic.lastIndex, navFrom, null, null
                    )
                }
            }
            // The preference is removed after the sections are added, so the same stored topics
            // are not applied again.
            PreferencesStore.getUserPreferences().edit()
                .remove("welnetix_first_launch_topics").apply()
        }
    }

    /**
     * Matched cards are loaded with showDefaultTopic false and their own isFreeTopic value. Ids
     * with no saved card are ignored when at least one id matches.
     */
    fun updateCards(context: Context, cardContentManager: CardContentManager, ids: List<Int>) {
        //Lookup cardId in installed Welnetix cards
        val welnetixCards = WelnetixCardManager.getInstanceCardList()
        val matchCardId = welnetixCards.filter { it.cardId in ids }
        if (matchCardId.isNotEmpty()) {
            matchCardId.forEach {
                loadCards(
                    context,
                    cardContentManager,
                    it.remoteId,
                    it.cardId,
                    false,
                    it.isFreeTopic
                )
            }
        } else {

            // An empty id list returns with no work and no report.
            val showDefaultTopics = ids.firstOrNull() ?: return
            // Fallback for a single unmatched id equal to the placement id or the last configured
            // card id. It loads the news feed with the default-topic launch row, treated as a free
            // topic.
            if (ids.size == 1 && (showDefaultTopics == WelnetixCardManager.getPlacementId() || showDefaultTopics == WelnetixCardManager.getCardIds().last())) {
                val manager = WelnetixCardManager
                // When no news remote id is found, the call returns silently without reporting.
                val remoteId = manager.findNewsRemoteId() ?: return
                loadCards(
                    context,
                    cardContentManager,
                    remoteId,
                    showDefaultTopics,
                    true,
                    true
                )
            } else {
                // Both lists are joined with the default ", " separator. For example, ids [4, 9]
                // become "4, 9" in the non-fatal report.
                val cardIdList = ids.joinToString(prefix = "", postfix = "")
                val instanceCardList =
                    welnetixCards.joinToString(
                        prefix = "",
                        postfix = "",
                        transform = { it.cardId.toString() })
                CrashReporter.reportNonFatal(
                    IllegalStateException(
                        "Welnetix cards doesn't match, need to reset Welnetix cards, card to updates $cardIdList - saved instance card  $instanceCardList"
                    )
                )
            }
        }
    }
}
