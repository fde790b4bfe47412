package briefing

import android.content.Context
import flipboard.boxer.settings.TopicManager
import flipboard.briefings.app.R
import flipboard.service.FlapBaseUrlSettings

/**
 * The briefing categories (news, technology, ...): their titles, colours and cover images, the
 * default pick, and the reader's stored picks through [TopicManager].
 */
object BriefingCategories {
    private val titles = mapOf(
        "news" to R.string.topic_news,
        "technology" to R.string.topic_technology,
        "business" to R.string.topic_business,
        "entertainment" to R.string.topic_entertainment,
        "sports" to R.string.topic_sports,
        "science" to R.string.topic_science,
        "celebrity" to R.string.topic_celebrity,
        "style" to R.string.topic_style,
        "food" to R.string.topic_food,
        "travel" to R.string.topic_travel,
        "video" to R.string.topic_video,
    )

    /** Every category this version knows, in the order the briefing shows them. */
    @JvmField
    val categoryIds: List<String> = titles.keys.toList()

    /** The categories a new reader starts with. */
    @JvmField
    val defaultTopicIds: List<String> = listOf("news", "technology", "business", "entertainment", "sports")

    /** Where the main API serves the cover images of the categories, one `<id>.jpg` each. */
    private val IMAGE_BASE_URL: String
        get() = FlapBaseUrlSettings.baseUrl + "/v1/static/briefing/categories/"

    @JvmStatic
    fun getInstance(): BriefingCategories = this

    @JvmStatic
    fun getTopicManager(): TopicManager = TopicManager.getInstance()

    /** The category's title, or null for an id this version does not know. */
    @JvmStatic
    fun getCategoryTitle(context: Context, categoryId: String): String? =
        titles[categoryId]?.let { context.getString(it) }

    /** The category's title; an unknown id stands for itself. */
    @JvmStatic
    fun getName(context: Context, categoryId: String): String = getCategoryTitle(context, categoryId) ?: categoryId

    @JvmStatic
    fun getImageUrl(categoryId: String): String? = if (categoryId in titles) "$IMAGE_BASE_URL$categoryId.jpg" else null

    /**
     * Brings the stored picks of an older version in line with this one: ids this version no
     * longer knows are dropped; with none left the reader is back on the default topics.
     */
    fun upgradeFrom(fromVersion: Int) {
        if (fromVersion <= 0) return
        val manager = getTopicManager()
        if (manager.usesDefaultTopics()) return
        val topics = manager.getTopics()
        val known = topics.topicIds.filter { it in titles }
        if (known.size == topics.topicIds.size) return
        topics.topicIds = ArrayList(known.ifEmpty { defaultTopicIds })
        manager.saveTopics(topics)
    }
}
