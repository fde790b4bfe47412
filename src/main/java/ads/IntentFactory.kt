package ads

import flipboard.activities.FlipboardActivity
import flipboard.galleNex.CreateCustomMagazineActivity
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import app.customtabs.CustomTabsLauncher
import flipboard.detail.DetailViewActivity
import flipboard.gui.section.SectionLinkHandler
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section

/**
 * Builds and starts the intents that take the user out of the current screen.
 */
object IntentFactory {
    const val EXTRA_NAV_FROM = "extra_nav_from"

    /**
     * Opens url in the browser; title names the page and navFrom says where the user came from. A
     * blank url, or a device without a browser, opens nothing.
     */
    @JvmStatic
    fun openUrl(context: Context, title: String?, url: String?, navFrom: String?) {
        if (url.isNullOrBlank()) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .putExtra(Intent.EXTRA_TITLE, title)
            .putExtra(EXTRA_NAV_FROM, navFrom)
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w("IntentFactory", "no activity opens " + url)
        }
    }

    /** Opens a page of a connected service's sections ([pageKey]: which page), under [title] (the service's name when null). */
    @JvmStatic
    fun openPage(context: Context?, service: flipboard.model.ConfigService, pageKey: String?, title: String?) {
        context?.startActivity(Intent(context, flipboard.activities.ServiceListActivity::class.java)
            .putExtra("key_account_id", service.id).putExtra("key_pagekey", pageKey).putExtra("key_title", title))
    }

    /** Opens a folder of a connected service's sections, whose rows come with it. */
    @JvmStatic
    fun openFolder(context: Context?, service: flipboard.model.ConfigService, folder: flipboard.model.SectionListItem) {
        context?.startActivity(Intent(context, flipboard.activities.ServiceListActivity::class.java)
            .putExtra("key_account_id", service.id).putExtra("key_title", folder.title)
            .putExtra("key_section_list_item", app.json.JsonHelper.toJson(folder)))
    }

    /** Opens the web page [url] (the terms of use, the privacy policy, help) in the app, under [title]. */
    @JvmStatic
    fun openWebPage(context: Context, title: String?, url: String?, navFrom: String?) {
        if (url.isNullOrBlank()) return
        context.startActivity(
            flipboard.activities.GenericFragmentActivity.createIntent(context, title ?: "", flipboard.activities.GenericFragmentActivity.TYPE_WEB_PAGE, navFrom ?: "")
                .putExtra(flipboard.activities.GenericFragmentActivity.EXTRA_URL, url)
        )
    }

    /** Opens the licences of the libraries the app is built with (the page shipped with the app) on a screen of their own. */
    @JvmStatic
    fun openLicenses(context: Context, navFrom: String?) {
        val title = context.getString(flipboard.core.R.string.about_licenses)
        context.startActivity(flipboard.activities.GenericFragmentActivity.createIntent(context, title, flipboard.activities.GenericFragmentActivity.TYPE_LICENSES, navFrom ?: ""))
    }

    /** The intent that opens the item [itemId] in its section [sectionId]. */
    @JvmStatic
    fun createIntent(context: Context, itemId: String?, sectionId: String, navFrom: String): Intent =
        flipboard.activities.SectionActivity.createIntent(context, sectionId, navFrom, null, null, itemId, false)

    /**
     * Opens the item's page as the display-mode setting says: in a custom tab when [CustomTabsLauncher] supports it
     * (an item of [section], opened from a screen of the app), else in the app's web view.
     */
    @JvmStatic
    fun openItem(context: Context, item: FeedItem, navFrom: String, section: Section? = null) {
        @Suppress("UNCHECKED_CAST")
        val wrapped = item.toValidItem(false) as? items.ItemWrapper<FeedItem>
        if (context is FlipboardActivity && section != null && wrapped != null && CustomTabsLauncher.isSupported()
            && CustomTabsLauncher.openCustomTab(context, section, wrapped, navFrom, -1, false)) return
        if (item.sourceURL.isNullOrBlank()) return
        val intent = Intent(context, DetailViewActivity::class.java)
            .putExtra(DetailViewActivity.extraSectionIdKey, section?.sectionId ?: "")
            .putParcelableArrayListExtra(DetailViewActivity.extraItemsKey, arrayListOf(flipboard.item.ValidItem(item.id ?: "", item.title, item.sourceURL)))
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * After the group magazines education is accepted: opens the group magazine its accept action
     * names (a remote id); an action without one has nothing to open.
     */
    @JvmStatic
    fun openGroupMagazines(context: Context, magazineRemoteId: String?) {
        if (magazineRemoteId.isNullOrBlank()) return
        SectionLinkHandler.fromSectionInfo(magazineRemoteId, "magazine", null, "flipboard", null).open(context, "user_comms")
    }

    /** Opens the contributors screen of the magazine with this remote id once the server has listed them. */
    @JvmStatic
    fun openContributors(context: Context, magazineRemoteId: String, navFrom: String) {
        val section = flipboard.service.FlipboardManager.instance.user.getOrCreateSection(magazineRemoteId, null, null, "flipboard", null, false)
        section.fetchContributors {
            context.startActivity(
                flipboard.activities.GenericFragmentActivity.createIntent(context, "", flipboard.activities.GenericFragmentActivity.TYPE_CONTRIBUTORS, navFrom)
                    .putExtra(flipboard.activities.GenericFragmentActivity.EXTRA_SECTION_ID, magazineRemoteId)
            )
        }
    }

    /** Opens the magazine maker; with [addToHome] the new magazine also goes on the user's home. */
    @JvmStatic
    fun openGalleNex(activity: FlipboardActivity, addToHome: Boolean, navFrom: String) =
        CreateCustomMagazineActivity.launch(activity, CreateCustomMagazineActivity.MagazineType.Magazine, addToHome, navFrom, 0)

    /** Opens the profile of the user with this uid, which lists the user's smart magazines. */
    @JvmStatic
    fun openSmartMagazines(context: Context, userId: String?, navFrom: String) {
        SectionLinkHandler.fromSectionInfo(Section.profileSectionId(userId), "profile", null, "flipboard", null).open(context, navFrom)
    }

    /** Opens the magazine with this remote id at its cover. */
    @JvmStatic
    fun openMagazineCover(context: Context, magazineRemoteId: String, navFrom: String) {
        SectionLinkHandler.fromSectionInfo(magazineRemoteId, "magazine", null, "flipboard", null).open(context, navFrom)
    }

    /** Opens the list of the magazines of the section's owner (a profile's magazines). */
    @JvmStatic
    fun openMagazines(context: Context, section: Section, navFrom: String) {
        val ownerUserId = section.getOwnerUserId() ?: return
        SectionLinkHandler.fromSectionId("flipboard/list%2Fmagazines%2F$ownerUserId").open(context, navFrom)
    }

    /** Finding friends on the profile: offers the follow invitation (mail or any app that sends text) to people to ask. */
    @JvmStatic
    fun openFindFriends(activity: Context, userId: String?, navFrom: String) = flipboard.util.SocialHelper.shareText(activity,
        activity.getString(flipboard.core.R.string.follow_invite_email_subject), activity.getString(flipboard.core.R.string.follow_invite_email_body_html), null)

    /** Opens the list of the items the user with this uid favorited. */
    @JvmStatic
    fun openFavorites(context: Context, userId: String?, navFrom: String) {
        if (userId == null) return
        SectionLinkHandler.fromSectionId("flipboard/list%2Ffavorites%2F$userId").open(context, navFrom)
    }
}
