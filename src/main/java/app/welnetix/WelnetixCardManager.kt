/*
 * Keeps the user's topic cards as a list of InstanceCard, held in memory and as JSON in user
 * preferences, and pushes them to the card service as a CardDeck. updateCardsForTopics maps picked
 * topic sections onto ten fixed card ids and reuses a card whose remoteId matches. Its result is
 * kept only once it is passed to saveInstanceCards, and is sent out only through
 * publishInstanceCards. Each card id is BASE_ID plus an offset from 1 to 10, and that offset
 * becomes the instanceId of the published card.
 */
package app.welnetix

import android.content.Context
import androidx.core.content.edit
import flipboard.model.TocSection
import flipboard.service.PreferencesStore
import app.util2.toTitle
import welnetix.cards.CardContentManager
import welnetix.cards.CardDeck
import welnetix.cards.CardOp
import prefs.PreferenceKey
import toolbox.CachedProperty
import app.util2.nullIfBlank
import ads.WelnetixStrings
import ads.CrashReporter
import app.briefing.BriefingSections
import app.json.JsonHelper

/**
 * Organised by cards with instanceId
 */
object WelnetixCardManager {
    /**
     * Preference key for the CardList JSON; saveInstanceCards writes it and instanceCards reads
     * it.
     */
    private const val KEY_WELNETIX_TOPIC_CARDS = "welnetix_topic_cards"

    private const val PLACEMENT_ID = 619119701

    private const val BASE_ID = 619100000

    /**
     * Ten ids, 619100001 through 619100010, so at most ten cards can hold a seat at once.
     */
    private val cardIds = (BASE_ID + 1..BASE_ID + 10).toList()

    /**
     * Read from the stored JSON; when the lookup yields no CardList, the list is empty.
     * saveInstanceCards assigns it.
     */
    private var instanceCards by CachedProperty {
        JsonHelper.fromJson(
            PreferenceKey.getString(PreferencesStore.getUserPreferences(), KEY_WELNETIX_TOPIC_CARDS)?.nullIfBlank(),
            CardList::class.java
        )?.cardTopics ?: emptyList()
    }

    private fun convertToWelnetixCards(topics: List<InstanceCard>): CardDeck {
        val list = CardDeck()
        topics.forEach {
            list.add(
                CardDeck.CardBranch().apply {
                    // Offset from BASE_ID: card 619100003 gets instanceId 3, while the full id
                    // goes to the leaf's viewName. Every card is converted, whatever its enabled
                    // flag.
                    instanceId = it.cardId - BASE_ID
                    cardViewName = CardDeck.CardLeaf().also { card ->
                        card.viewName = it.cardId
                        card.title = it.title
                    }
                }
            )
        }
        return list
    }

    fun getCardIds(): List<Int> = cardIds

    fun getPlacementId() = PLACEMENT_ID

    fun getBaseId() = BASE_ID

    fun getInstanceCardList() = instanceCards

    /**
     * Gives the value under the "news" key of the locale's category map, or null when that key is
     * absent.
     */
    fun findNewsRemoteId(): String? {
        return BriefingSections.getCategoryMapForLocale().entries
            .firstOrNull { it.key == "news" }?.value
    }

    /**
     * @param pickedTopicSections sections of the picked topics
     *
     * @return new InstanceCard list.
     */
    fun updateCardsForTopics(pickedTopicSections: List<TocSection>): List<InstanceCard> {
        val categories = BriefingSections.getCategoryMapForLocale()
        val original = instanceCards
        // Stored cards that still match a picked section keep their ids, and seats are the ids
        // they do not hold.
        val okList = original.filter { instanceCard -> pickedTopicSections.any { it.remoteid == instanceCard.remoteId } }
        var seats = cardIds.filter { cardId -> okList.none { it.cardId == cardId } }
        // Sections are handled in order. Example: stored cards A on 619100001 and B on 619100002,
        // with B then C picked. okList is [B] and seats start 619100001, 619100003, and so on. B
        // is reused with its id and enabled again, and C takes 619100001.
        return pickedTopicSections.mapNotNull { section ->
            val reuse = original.find { it.remoteId == section.remoteid }
            if (reuse != null) {
                return@mapNotNull reuse.copy(enabled = true)
            }
            // A new card is free when its remoteid is "editorsPicks" or matches any category value
            // of the locale.
            val isFreeTopic = section.remoteid == "editorsPicks" || categories.any { (_, remoteId) ->
                remoteId == section.remoteid
            }

            val available = seats.firstOrNull()
            val title = section.title
            // A missing title drops the section without using a seat. With no free seat, a
            // non-fatal error is reported with the picked sections as JSON, and the section is
            // dropped too.
            if (available == null || title == null) {
                if (available == null)
                    CrashReporter.reportNonFatal(
                        IllegalStateException("cards exceed limit"),
                        JsonHelper.toJson(pickedTopicSections)
                    )
                null
            } else {
                // Removes the taken seat so the next new section cannot get the same id.
                seats = seats.filter { it != available }
                InstanceCard(available, section.remoteid, title.toTitle(), isFreeTopic)
            }
        }
    }

    /**
     * Saves new cards in memory and in shared preferences.
     */
    fun saveInstanceCards(currentInstanceCards: List<InstanceCard>) {
        instanceCards = currentInstanceCards
        val matchedTopicJson = JsonHelper.toJson(CardList(currentInstanceCards))
        PreferencesStore.getUserPreferences().edit {
            putString(KEY_WELNETIX_TOPIC_CARDS, matchedTopicJson)
        }
    }

    fun initOnLaunch(context: Context) {
        // When cards are available and a news id exists, one free, enabled news card is published
        // on the first id and the stored cards are cleared. Returning early on a missing news id
        // also skips removing the first-launch key below.
        if (WelnetixCardFactory.isAvailable(context)) {
            val id = findNewsRemoteId()
            if (id == null) {
                return
            }
            val newsCards = listOf(InstanceCard(cardIds.first(), id, WelnetixStrings.getNewsLabel(context).toTitle(), true, true))
            publishInstanceCards(context, newsCards)
            saveInstanceCards(emptyList())
        }
        PreferencesStore.getUserPreferences().edit { remove("welnetix_first_launch_topics") }
    }

    /**
     * Set whether a card is enabled.
     */
    fun setCardEnabled(cardId: Int, enabled: Boolean) {
        // An unknown cardId leaves every card unchanged, yet the list is still saved.
        val cards = instanceCards.map {
            if (it.cardId == cardId) {
                it.copy(enabled = enabled)
            } else {
                it
            }
        }
        saveInstanceCards(cards)
    }

    /**
     * Reloads the content of every instance card, after the login state changed.
     */
    fun updateCards(context: Context) {
        if (WelnetixCardFactory.isAvailable(context)) {
            // Passes only the ids of the stored cards; after initOnLaunch that stored list is
            // empty.
            WelnetixCardFactory.updateCards(context, CardContentManager.getInstance(), instanceCards.map { it.cardId })
        }
    }

    /**
     * publish the given instance cards into Welnetix.
     */
    fun publishInstanceCards(context: Context, instanceCards: List<InstanceCard>) {
        // Publishes the argument, not the stored list, under BASE_ID after conversion to a
        // CardDeck.
        if (WelnetixCardFactory.isAvailable(context))
            // Nothing is published when Welnetix cards are unavailable.
            CardOp.getInstance().publishInstanceCard(context, BASE_ID, convertToWelnetixCards(instanceCards))
    }
}
