/*
 * Runs the real section screen on a large-tablet configuration against a server started by
 * AppHarness, then walks the window's view tree to see which item views the flip pages built.
 * setUp points the app at a fresh server and builds a FlipboardManager on the main looper before
 * every test. Each test opens a section through an intent from SectionLinkHandler, starts it with
 * AppHarness and settles it before reading views. Muted source domains change what the pages show.
 * Most tests end by removing the decor view and idling the main looper.
 */
package flipboard.gui.section

import org.robolectric.Shadows.shadowOf
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.flipboard.data.models.ValidSectionLink
import flipboard.boxer.AppHarness
import flipboard.flip.FlipView
import flipboard.gui.SwipeDismissBottomSheetDialog
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.section.item.MagazineRecCarouselView
import flipboard.gui.section.item.PostTabletItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.StoryboardItemView
import flipboard.gui.section.item.VideoItemView
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SocialService
import flipboard.space.TopicSpaceSubsectionsBar
import org.robolectric.shadows.ShadowDialog
import android.graphics.drawable.ColorDrawable
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** On a tablet the section screen's flip pages draw the server's items with the item views of their type (post, video, audio). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "sw720dp")
class SectionPagesTest {

    @Before
    fun setUp() {
        // The server is started and the app pointed at it before the manager is built, so the
        // screens below load their feeds from it.
        AppHarness.pointAppAt(AppHarness.startServer())
        // The manager is given a handler and the thread of the main looper, the looper on which
        // Robolectric runs these activities.
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    /**
     * Collects shown FeedItemViews depth-first. A hidden view cuts off its whole subtree, so items
     * on pages not on screen are left out. The search also stops at an item view, so item views
     * nested inside it are not listed.
     */
    private fun itemViews(view: View): List<FeedItemView> = when {
        !view.isShown -> emptyList()
        view is FeedItemView -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { itemViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Walks the tree the same way as itemViews but stops at each shown SectionPageView.
     */
    private fun shownPages(view: View): List<SectionPageView> = when {
        !view.isShown -> emptyList()
        view is SectionPageView -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { shownPages(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aPageDrawsPostsAndVideosWithTheirItemViews() {
        val link = ValidSectionLink("flipboard/topic%2Ftravel", feedType = "topic", title = "Travel")
        val intent = SectionLinkHandler.build(link).createIntent(ApplicationProvider.getApplicationContext(), "briefing")
        val activity = AppHarness.start(intent)
        AppHarness.settle()

        // Views are keyed by item id, so a duplicate id keeps only the last view found; the keys
        // are printed in each failure message.
        val views = itemViews(activity.window.decorView).associateBy { it.item.id }
        assertTrue(views.keys.toString(), views["travel-1"] is PostTabletItemView)
        assertTrue(views.keys.toString(), views["travel-video-1"] is VideoItemView)
        assertTrue(views.keys.toString(), views["travel-audio-1"] is AudioView)
        assertTrue(views.keys.toString(), views["travel-section-1"] is SectionLinkItemView)
        val texts = AppHarness.visibleTexts(activity)
        assertTrue(texts.toString(), "Ten quiet islands for a winter break" in texts)
        assertTrue(texts.toString(), "Walking the old harbour at dawn" in texts)
        // The video's length as its card shows it (95 s).
        assertTrue(texts.toString(), "01:35" in texts)
        // The screen's window goes with the test and the main looper runs what its closing queued: a dispatch of Compose's UI
        // dispatcher left queued at a test's end is dropped, and that dispatcher then never runs again in later Compose tests.
        activity.windowManager.removeViewImmediate(activity.window.decorView)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aPageBuiltAfterASourceWasMutedShowsItsStoriesAsHidden() {
        // Muting needs a signed-in user. The domain is muted before the screen opens, so the pages
        // are built with the story already hidden.
        AppHarness.signIn("sam")
        FlipboardManager.instance.currentUser.muteSourceDomain("wanderer.example")
        val link = ValidSectionLink("flipboard/topic%2Ftravel", feedType = "topic", title = "Travel")
        val activity = AppHarness.start(SectionLinkHandler.build(link).createIntent(ApplicationProvider.getApplicationContext(), "briefing"))
        AppHarness.settle()

        val views = itemViews(activity.window.decorView).associateBy { it.item.id }
        // The muted post gets no item view of its own, while the section-link item still does.
        assertTrue(views.keys.toString(), "travel-1" !in views && "travel-section-1" in views)
        val texts = AppHarness.visibleTexts(activity)
        assertTrue(texts.toString(), "Story hidden" in texts && "Ten quiet islands for a winter break" !in texts)
        // Signs the user out again, so the mute set up here does not carry over into other tests.
        AppHarness.signOut()
    }

    @Test
    fun aSourceUnmutedTwiceComesBackAgainAfterItsNextMuteIsUndone() {
        AppHarness.signIn("sam")
        val user = FlipboardManager.instance.currentUser
        user.muteSourceDomain("wanderer.example")
        val link = ValidSectionLink("flipboard/topic%2Ftravel", feedType = "topic", title = "Travel")
        val activity = AppHarness.start(SectionLinkHandler.build(link).createIntent(ApplicationProvider.getApplicationContext(), "briefing"))
        AppHarness.settle()
        // The item is taken from the pages' item lists rather than from a view, because a muted
        // story has no item view.
        val item = shownPages(activity.window.decorView).flatMap { it.items }.first { it.id == "travel-1" }
        // The undo of two mute sheets (the source muted from two of its stories), then one more mute and its undo.
        val undo = UnmuteSourceAction(user, SocialService.FeedbackEvent(SocialService.FeedbackReason.MUTED_ITEM, item))
        undo()
        undo()
        user.muteSourceDomain("wanderer.example")
        // Settles the screen so the re-mute reaches the pages before the last undo.
        AppHarness.settle(300)
        undo()
        AppHarness.settle(300)
        val texts = AppHarness.visibleTexts(activity)
        // After the last undo the story is back and no hidden placeholder remains.
        assertTrue(texts.toString(), "Ten quiet islands for a winter break" in texts && "Story hidden" !in texts)
        AppHarness.signOut()
    }

    @Test
    fun aStatusACarouselAndAGatewayAreDrawnWithTheCardsOfTheirKind() {
        val link = ValidSectionLink("flipboard/topic%2Fweekend", feedType = "topic", title = "Weekend")
        val activity = AppHarness.start(SectionLinkHandler.build(link).createIntent(ApplicationProvider.getApplicationContext(), "briefing"))
        AppHarness.settle()
        val flip = AppHarness.find(activity.window.decorView, FlipView::class.java)!!
        // Items on other pages are not shown, so each page index is made current and settled in
        // turn before its item views are collected.
        val views = (0 until flip.pageCount).flatMap { flip.setCurrentPageIndex(it); AppHarness.settle(300); itemViews(activity.window.decorView) }
            .associateBy { it.item.id }
        // Reads the text of a subview of one collected item view; getValue fails at once if that
        // item was never drawn.
        fun text(id: String, viewId: Int) = views.getValue(id).view.findViewById<TextView>(viewId)!!.text.toString()
        // A status with its text and the item it refers to; a group of several items a carousel of their tiles, a group of one its gateway card.
        assertEquals("Ann Reader recommends the coast path", text("weekend-status", R.id.package_item_status_text))
        assertEquals("Walking the coast path", text("weekend-status", R.id.package_item_status_embedded_title))
        assertEquals("Places to go", text("weekend-carousel", R.id.package_franchise_carousel_title))
        // The carousel's list holds two tiles, one for each item in that group.
        assertEquals(2, views.getValue("weekend-carousel").view.findViewById<RecyclerView>(R.id.package_franchise_carousel_item_list)!!.adapter!!.itemCount)
        assertEquals("Weekend Reads", text("weekend-gateway", R.id.package_franchise_single_gateway_item_title))
        activity.windowManager.removeViewImmediate(activity.window.decorView)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aPageLaysItsItemsOutInTheAreasOfItsTemplateUnderTheSectionsToolbar() {
        val link = ValidSectionLink("flipboard/topic%2Ftravel", feedType = "topic", title = "Travel")
        val context = ApplicationProvider.getApplicationContext<Application>()
        // Started from within the app (its own referrer), so the toolbar is the full one, not the simple header of another app's start.
        val activity = AppHarness.start(SectionLinkHandler.build(link).createIntent(context, "briefing")
            .putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://${context.packageName}")))
        AppHarness.settle()

        val page = shownPages(activity.window.decorView).first()
        // The template is picked by item count, so the page's template must equal a fresh lookup
        // for its item count.
        assertEquals(PageTemplates.forItemCount(page.items.size), page.template)
        val header = page.headerView!!
        // The page counts as portrait when its width is less than the height left below the
        // header; this flag selects both the areas and their coordinates.
        val portrait = page.width < page.height - header.height
        val areas = page.template.getAreas(portrait)
        val views = itemViews(page)
        assertEquals(page.items.size, views.size)
        // Each item view stands in its area, below the header that holds the section's toolbar.
        for ((index, view) in views.withIndex()) {
            assertEquals(page.items[index], view.item)
            // Area coordinates are fractions. x is scaled by the page width, and y by the height
            // below the header and then shifted down by the header's height: for example, y 0.5 on
            // a 1000 px page with a 100 px header gives 550.
            assertEquals((areas[index].getX(portrait) * page.width).toInt(), view.view.left)
            assertEquals((areas[index].getY(portrait) * (page.height - header.height)).toInt() + header.height, view.view.top)
        }
        assertEquals("Travel", header.toolbar!!.titleView!!.findViewById<TextView>(R.id.header_title)!!.text.toString())
        // A tap on the title opens the section's menu: for a topic, the fast section switcher.
        header.toolbar!!.titleView!!.performClick()
        AppHarness.settle(300)
        // The latest dialog is the switcher that the tap opened; it is dismissed before the window
        // is removed.
        val switcher = ShadowDialog.getLatestDialog()
        assertTrue("$switcher", switcher is SwipeDismissBottomSheetDialog)
        // The guide title only has to end with the section's name.
        assertTrue(switcher.findViewById<TextView>(R.id.content_guide_title)!!.text.endsWith("Travel"))
        switcher.dismiss()
        activity.windowManager.removeViewImmediate(activity.window.decorView)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aTopicsFirstPageShowsItsSubsectionsAndATapOnOneOpensIt() {
        // Rail is added to the user's sections with one Travel subsection in its table of contents
        // before the screen starts, so the bar has an entry to show.
        FlipboardManager.instance.currentUser.sections.add(Section("flipboard/topic%2Frail", "topic", "Rail", "flipboard", null, false).apply {
            tocSection.subsections = listOf(TopicInfo().apply { remoteid = "flipboard/topic%2Ftravel"; title = "Travel"; feedType = "topic" })
        })
        val link = ValidSectionLink("flipboard/topic%2Frail", feedType = "topic", title = "Rail")
        val activity = AppHarness.start(SectionLinkHandler.build(link).createIntent(ApplicationProvider.getApplicationContext(), "briefing"))
        AppHarness.settle()

        val bar = AppHarness.find(activity.window.decorView, TopicSpaceSubsectionsBar::class.java)!!
        assertTrue(bar.isShown)
        (bar.getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        assertEquals("flipboard/topic%2Ftravel", shadowOf(activity).nextStartedActivity.getStringExtra(SectionLinkHandler.EXTRA_SECTION_ID))
        activity.windowManager.removeViewImmediate(activity.window.decorView)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aStoryboardAndAMagazineCarouselAreDrawnWithTheirViews() {
        val link = ValidSectionLink("flipboard/topic%2Frail", feedType = "topic", title = "Rail")
        val activity = AppHarness.start(SectionLinkHandler.build(link).createIntent(ApplicationProvider.getApplicationContext(), "briefing"))
        AppHarness.settle()

        val views = itemViews(activity.window.decorView).associateBy { it.item.id }
        val storyboard = views["rail-storyboard-1"]
        assertTrue(views.keys.toString(), storyboard is StoryboardItemView)
        assertTrue(views.keys.toString(), views["rail-magazines-1"] is MagazineRecCarouselView)
        val texts = AppHarness.visibleTexts(activity)
        for (text in listOf("A week by rail through the Alps", "Seven stories from the mountain lines.", "Storyboard", "Wanderer Editors",
                "Weekend Reads", "Night Trains")) {
            assertTrue(texts.toString(), text in texts)
        }
        // The storyboard card takes its tile image's color, and an unsponsored storyboard shows no sponsor header.
        val background = storyboard!!.view.findViewById<View>(R.id.storyboard_item_content_background)!!.background as ColorDrawable
        assertEquals(0xFF1E3A5F.toInt(), background.color)
        assertTrue(!storyboard.view.findViewById<View>(R.id.sponsored_storyboard_header)!!.isShown)
        // A magazine's tile in the carousel opens that magazine.
        val carousel = views.getValue("rail-magazines-1").view.findViewById<RecyclerView>(R.id.magazine_carousel_list)!!
        // Position 0 of the carousel is a magazine tile, and clicking it starts the section screen
        // with that magazine's id.
        carousel.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals("flipboard/magazine%2F777", opened.getStringExtra("extra_section_id"))
        activity.windowManager.removeViewImmediate(activity.window.decorView)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
