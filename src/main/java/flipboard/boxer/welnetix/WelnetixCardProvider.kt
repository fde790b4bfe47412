package flipboard.boxer.welnetix

import android.content.Context
import app.welnetix.WelnetixCardFactory
import app.welnetix.WelnetixCardManager
import welnetix.cards.CardContentManager
import welnetix.cards.CardProvider

/**
 * Card provider that Welnetix Home calls back into for its cards.
 */
class WelnetixCardProvider : CardProvider() {

    /**
     * Marks the given card instances as disabled.
     */
    override fun onDisabled(cx: Context?, ids: IntArray?) {
        // A null array does nothing, and the context is unused.
        ids?.forEach { WelnetixCardManager.setCardEnabled(it, false) }
    }

    /**
     * Marks the given card instances as enabled.
     */
    override fun onEnabled(cx: Context?, ids: IntArray?) {
        ids?.forEach { WelnetixCardManager.setCardEnabled(it, true) }
    }

    /**
     * Republishes the instance cards when the base card has changed.
     */
    override fun onChanged(
            cx: Context?,
            manager: CardContentManager?,
            appWidgetId: Int
    ) {
        if (cx == null || manager == null) {
            return
        }

        // Changes to any card other than the base card are ignored. The base card republishes the
        // whole instance list.
        if (appWidgetId == WelnetixCardManager.getBaseId()) {
            WelnetixCardManager.publishInstanceCards(cx, WelnetixCardManager.getInstanceCardList())
        }
    }

    /**
     * Updates the given card instances, initialising the configured instances first
     * when the primary placement card is among them.
     */
    override fun onUpdate(cx: Context?, manager: CardContentManager?, ids: IntArray?) {

        if (cx == null || manager == null || ids == null) {
            // we either don't have an active context or don't have a list of card instance IDs to process, bail
            return
        }

        // Initialisation runs only when the placement card is in this batch and instances are
        // configured, and always before updateCards below.
        if (ids.contains(WelnetixCardManager.getPlacementId())) {
            if (WelnetixCardManager.getInstanceCardList().isNotEmpty()) { // there are card instances configured
                WelnetixCardManager.initOnLaunch(cx)
            }
        }
        // Runs for every batch, whether or not initialisation ran.
        WelnetixCardFactory.updateCards(cx, manager, ids.toList())

    }
}
