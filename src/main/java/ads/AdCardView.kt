package ads

import android.content.Context
import android.content.Intent
import flipboard.model.FeedItem

/**
 * The card that shows one item over its section, such as a video the user tapped on a widget.
 */
object AdCardView {
    /**
     * The intent that opens [item] (the video at [videoUrl]) in its section [sectionId]; [moreStoriesRemoteId]
     * names the section of more stories like it, if any.
     */
    @JvmStatic
    fun createIntent(context: Context, sectionId: String, moreStoriesRemoteId: String?, itemId: String?, item: FeedItem,
                     videoUrl: String?, navFrom: String, autoplay: Boolean, fromAd: Boolean): Intent =
        IntentFactory.createIntent(context, itemId, sectionId, navFrom)

    /**
     * Shows the card of the item [itemId] over its section, the section of the item last sent to a
     * custom tab.
     */
    @JvmStatic
    fun show(context: Context, itemId: String?) {
        val data = app.customtabs.CustomTabsDataStore.getCustomTabsData() ?: return
        context.startActivity(IntentFactory.createIntent(context, itemId, data.sectionId, data.navFrom))
    }
}
