// Stand-in for the Welnetix Home card SDK (the device launcher's card panel; not served by any
// registry): the app builds cards and publishes them to the panel, and the panel calls the app's
// CardProvider back. Here the panel is this process: published cards and contents are kept in memory,
// and the panel counts as present only when the caller (a test) says so with [CardHost.installed].
package welnetix.cards

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Thrown when the device has no card panel, or not the feature asked for. */
class CardSdkUnsupportedException(message: String) : Exception(message)

/** The card panel of the device. */
object CardHost {
    /** Whether the device has a card panel; a plain device (and Robolectric) has none. */
    @JvmStatic
    var installed = false

    /** The card features the panel offers, when installed. */
    @JvmStatic
    var features: Set<Int> = setOf(1)
}

/** Checks the panel before the app uses it: initialize, then ask for a feature. */
class CardSdk {
    private var initialized = false

    @Throws(CardSdkUnsupportedException::class)
    fun initialize(context: Context) {
        if (!CardHost.installed) throw CardSdkUnsupportedException("no card panel on this device")
        initialized = true
    }

    @Throws(CardSdkUnsupportedException::class)
    fun isFeatureEnabled(feature: Int): Boolean {
        if (!initialized) throw CardSdkUnsupportedException("not initialized")
        return feature in CardHost.features
    }
}

/** One piece of a card's content, put under a column name of the card's layout. */
abstract class CardData {
    var text: String? = null
        private set
    var intent: Intent? = null
        private set

    fun setText(text: String): CardData = apply { this.text = text }

    fun setIntent(intent: Intent): CardData = apply { this.intent = intent }
}

/** A line of text, optionally opening an intent when tapped. */
class TextData : CardData()

/** An image given by its URL. */
class ImageData : CardData()

/** A link: the intent a tap opens. */
class LinkData : CardData()

/** The content of the card with [id]: its data by column name. */
class CardContent(val id: Int) {
    val data = LinkedHashMap<String, CardData>()

    fun put(column: String, value: CardData) {
        data[column] = value
    }
}

/** Takes the card contents the app publishes; the panel shows the last content of each card. */
class CardContentManager private constructor() {
    private val contents = HashMap<Int, CardContent>()

    fun updateCardContent(context: Context, content: CardContent) {
        synchronized(contents) { contents[content.id] = content }
    }

    fun getCardContent(id: Int): CardContent? = synchronized(contents) { contents[id] }

    companion object {
        private val instance = CardContentManager()

        @JvmStatic
        fun getInstance(): CardContentManager = instance
    }
}

/** The card instances the app offers the panel: one branch per instance, with its view and title. */
class CardDeck : ArrayList<CardDeck.CardBranch>() {
    class CardBranch {
        var instanceId = 0
        var cardViewName: CardLeaf? = null
    }

    class CardLeaf {
        var viewName = 0
        var title: String? = null
    }
}

/** Publishes the app's card instances to the panel. */
class CardOp private constructor() {
    private val published = HashMap<Int, CardDeck>()

    fun publishInstanceCard(context: Context, baseId: Int, deck: CardDeck) {
        synchronized(published) { published[baseId] = deck }
    }

    fun getPublishedCards(baseId: Int): CardDeck? = synchronized(published) { published[baseId] }

    companion object {
        private val instance = CardOp()

        @JvmStatic
        fun getInstance(): CardOp = instance
    }
}

/**
 * The app's receiver of the panel's calls: cards disabled or enabled by the user, a card changed,
 * cards due for an update.
 */
abstract class CardProvider : BroadcastReceiver() {
    open fun onDisabled(context: Context?, ids: IntArray?) {}

    open fun onEnabled(context: Context?, ids: IntArray?) {}

    open fun onChanged(context: Context?, manager: CardContentManager?, cardId: Int) {}

    open fun onUpdate(context: Context?, manager: CardContentManager?, ids: IntArray?) {}

    override fun onReceive(context: Context, intent: Intent) {
        val ids = intent.getIntArrayExtra(EXTRA_CARD_IDS)
        when (intent.action) {
            ACTION_UPDATE -> onUpdate(context, CardContentManager.getInstance(), ids)
            ACTION_ENABLED -> onEnabled(context, ids)
            ACTION_DISABLED -> onDisabled(context, ids)
            ACTION_CHANGED -> onChanged(context, CardContentManager.getInstance(), intent.getIntExtra(EXTRA_CARD_ID, 0))
        }
    }

    companion object {
        const val ACTION_UPDATE = "welnetix.cards.action.UPDATE"
        const val ACTION_ENABLED = "welnetix.cards.action.ENABLED"
        const val ACTION_DISABLED = "welnetix.cards.action.DISABLED"
        const val ACTION_CHANGED = "welnetix.cards.action.CHANGED"
        const val EXTRA_CARD_IDS = "card_ids"
        const val EXTRA_CARD_ID = "card_id"
    }
}
