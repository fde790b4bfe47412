/*
 * Signs in user 1002 on a local server, fetches the recommended boards, and waits for them. It
 * shows their editorial topics in an expanded TopicPickerCloud, lays the cloud out at a fixed
 * size, and reads the visible tags. It checks the tags against the recommended titles. It then
 * taps the first tag and checks the listener report and the tag's selected state. The listener is
 * attached only after the group is filled, so only the tap is recorded.
 */
package flipboard.gui.board

import org.robolectric.Shadows.shadowOf
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import app.boards.TopicGroupState
import flipboard.activities.FlipboardActivity
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.FlipboardManager
import flipboard.service.UserSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The topic cloud: it shows the topics the server recommends as tags, and a tap picks one and tells the screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TopicPickerCloudTest {

    @Before
    fun setUp() {
        AppHarness.pointAppAt(AppHarness.startServer())
        val manager = FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        manager.switchUser(UserSession("1002"))
    }

    @After
    fun tearDown() = AppHarness.unpointApp()

    @Test
    fun showsTheServersTopicsAndReportsThePick() {
        val controller = Robolectric.buildActivity(FlipboardActivity::class.java).also {
            it.get().setTheme(R.style.AppTheme)
            it.setup()
        }
        val activity = controller.get()
        var boards: RecommendedBoards? = null
        // The subscription fills boards when the server answers; the loop polls in 200 ms settles
        // for up to 5 s, and boards!! fails the test if nothing arrived.
        FlipboardManager.instance.user.getRecommendedBoards().subscribe { boards = it }
        val end = System.currentTimeMillis() + 5000
        while (boards == null && System.currentTimeMillis() < end) AppHarness.settle(200)
        val recommended = boards!!.editorialResults
        // The cloud is built with no attribute set, as code-created views are.
        val cloud = TopicPickerCloud(activity, null)
        activity.setContentView(cloud)
        cloud.setupTopicPicker(1000, 1000, R.layout.board_related_topic_row, R.layout.topic_picker_topic_row, R.string.more_topics, null, false)
        // expandedTopics = true puts every recommended topic in the group, so all of them can be
        // compared below.
        cloud.updateGroup(TopicGroupState("For you", expandedTopics = true, topics = recommended))
        val picks = ArrayList<String>()
        cloud.onSelectedTopicsChangedListener = object : TopicPickerCloud.OnSelectedTopicsChangedListener {
            override fun onSelectedTopicsChanged(selectedTopics: Map<String, TopicInfo>, selectedTopic: TopicInfo, isSelected: Boolean) {
                picks += "${selectedTopic.title} $isSelected ${selectedTopics.keys}"
            }
        }
        // Measured and laid out by hand at exactly 1000 by 2000 px, so the tag rows and their
        // visibility are settled before they are read.
        cloud.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        cloud.layout(0, 0, 1000, 2000)

        // Walks two levels: each child of the cloud is treated as a row, and its children are
        // collected. Children that are not ViewGroups contribute nothing, and only visible
        // TopicTagViews are kept, in row order.
        val tags = (0 until cloud.childCount).map { cloud.getChildAt(it) }
                .flatMap { row -> (row as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } }.orEmpty() }
                .filterIsInstance<TopicTagView>().filter { it.visibility == View.VISIBLE }
        // Each tag is expected to read "# " plus the title, compared in upper case. For example,
        // the title Travel matches a tag reading "# travel".
        assertEquals(recommended.map { "# ${it.title}".uppercase() }, tags.map { it.text.toString().uppercase() })

        tags.first().performClick()
        val first = recommended.first()
        // For example, a first topic titled Cats gives "Cats true [its remote id]": the selected
        // map is keyed by remote id and holds only this pick.
        assertEquals(listOf("${first.title} true [${first.remoteid}]"), picks)
        assertTrue(tags.first().isSelected)
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
