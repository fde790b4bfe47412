/*
 * Opens the system share sheet for one item from an intent: createIntent packs the section id,
 * item id and origin under private keys, and onCreate reads the section and item back, offers
 * sharing with a flip option, then closes.
 */
package flipboard.social

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.util.IntentExtras
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.SocialHelper
import items.ItemWrapper

/**
 * Shares an item from outside the app's screens (a custom tab's menu): opens the share sheet for
 * the item of the section the intent names, then closes.
 */
class IntentShareActivity : FlipboardActivity() {
    override fun getScreenName() = "intent_share"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val section = IntentExtras.getSectionExtra(intent)
        val item = IntentExtras.getItemExtra(intent)
        // With no item in the intent nothing is shown and the screen just finishes.
        if (item != null) {
            // The origin falls back to "unknown" when the intent has none.
            SocialHelper.showShareSheet(this, item, section, intent.getStringExtra(EXTRA_NAV_FROM) ?: "unknown", null, true, false)
        }
        // Finishing right away leaves no screen of its own; the chooser, when started, is a
        // separate activity.
        finish()
    }

    companion object {
        private const val EXTRA_SECTION_ID = "extra_section_id"
        private const val EXTRA_ITEM_ID = "extra_item_id"
        private const val EXTRA_NAV_FROM = "extra_nav_from"

        fun createIntent(context: Context, section: Section, item: ItemWrapper<FeedItem>, navFrom: String): Intent =
            Intent(context, IntentShareActivity::class.java)
                .putExtra(EXTRA_SECTION_ID, section.sectionId)
                .putExtra(EXTRA_ITEM_ID, item.itemId)
                .putExtra(EXTRA_NAV_FROM, navFrom)
    }
}
