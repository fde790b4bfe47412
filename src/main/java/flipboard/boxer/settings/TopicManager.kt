package flipboard.boxer.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import app.briefing.BriefingSections
import briefing.BriefingCategories
import com.google.gson.reflect.TypeToken
import app.json.JsonHelper
import flipboard.boxer.BoxerApplication
import flipboard.boxer.model.TopicOrder
import flipboard.boxer.model.TopicState
import flipboard.boxer.model.TopicsResponse
import flipboard.boxer.model.Topics
import flipboard.service.PreferencesStore

/**
 * The briefing topics (categories) the reader picked and the on/off state of each topic's
 * subtopics, kept as JSON in the settings preferences.
 */
class TopicManager(private val preferences: SharedPreferences) {

    /** True while the reader has never saved a pick of their own. */
    fun usesDefaultTopics(): Boolean = !preferences.contains(KEY_TOPICS)

    /** The stored picks, or the default topics when none were saved. */
    fun getTopics(): Topics =
        JsonHelper.fromJson(preferences.getString(KEY_TOPICS, null), Topics::class.java)
            ?: Topics(BriefingCategories.defaultTopicIds)

    fun saveTopics(topics: Topics) {
        preferences.edit().putString(KEY_TOPICS, JsonHelper.toJson(topics)).apply()
    }

    /** Saves the picks; when the reader changed them, tells the screens on the event bus ([TopicsChanged]). */
    fun saveTopics(topics: Topics, hasChanges: Boolean) {
        saveTopics(topics)
        if (hasChanges) {
            BoxerApplication.instance.eventBus.post(TopicsChanged())
        }
    }

    /** The picked topic ids in the configured order ([TopicOrderSettings.topicOrder]); ids it does not list come last. */
    val sortedPickedTopics: List<String>
        get() = getTopics().topicIds.sortedBy { id -> TopicOrderSettings.topicOrder.indexOf(id).takeIf { it >= 0 } ?: Int.MAX_VALUE }

    /** The picked topics in order, as the briefing feed asks for them (also [sortedPickedTopics]). */
    fun getOrderedTopicIds(): List<String> = sortedPickedTopics

    fun getTopicOrder(): TopicOrder = TopicOrder()

    /** True once the server's subtopics were stored ([updateSubtopics]). */
    fun isSubtopicsLoaded(): Boolean = preferences.contains(KEY_SUBTOPICS)

    /**
     * Stores the server's subtopics of each topic; a subtopic keeps the state the reader gave it, a new one starts
     * selected.
     */
    fun updateSubtopics(response: TopicsResponse) {
        val old = readSubtopics()
        val states = LinkedHashMap<String, LinkedHashMap<String, TopicState>>()
        for (topic in response.topics) {
            val id = topic.id ?: continue
            states[id] = LinkedHashMap<String, TopicState>().apply {
                for (sub in topic.subtopics) {
                    put(sub.id, TopicState(sub.name, old[id]?.get(sub.id)?.state ?: true))
                }
            }
        }
        preferences.edit().putString(KEY_SUBTOPICS, JsonHelper.toJson(states)).apply()
    }

    /** The selected subtopics of the picked topics, in topic order. */
    fun getAllSelectedSubtopicIds(): List<String> = sortedPickedTopics.flatMap { topicId ->
        getSubtopicStates(topicId).orEmpty().filterValues { it.state == true }.keys
    }

    /** Every topic the reader can pick, in the order the topic grid shows them. */
    fun getTopicIds(): List<String> = allTopicsUnfiltered

    /** The main API's section of the topic in the current locale's category map (`locale` null: the current one). */
    fun getSectionId(topicId: String, locale: String?): String? = BriefingSections.getCategoryMapForLocale()[topicId]

    /** Back to a new reader's state: the default topics, no subtopics. */
    fun reset() {
        preferences.edit().remove(KEY_TOPICS).remove(KEY_SUBTOPICS).apply()
    }

    /** Posted when the reader changed the picked topics. */
    class TopicsChanged

    /** Subtopic id to its state for one topic, in the order they were stored; null when the topic has none. */
    fun getSubtopicStates(topicId: String): Map<String, TopicState>? = readSubtopics()[topicId]

    private fun readSubtopics(): Map<String, LinkedHashMap<String, TopicState>> =
        JsonHelper.fromJson(preferences.getString(KEY_SUBTOPICS, null), subtopicsType) ?: emptyMap()

    companion object {
        /** Every topic id this version knows, whatever the locale offers. */
        @JvmField
        val allTopicsUnfiltered: List<String> = BriefingCategories.categoryIds

        private const val KEY_TOPICS = "briefing_topics"
        private const val KEY_SUBTOPICS = "briefing_subtopic_states"
        private val subtopicsType = object : TypeToken<LinkedHashMap<String, LinkedHashMap<String, TopicState>>>() {}

        @Volatile
        private var instance: TopicManager? = null

        /** The topic's colour (`topic_<id>`, else `topic_top_<id>`; "briefing" for the briefing as a whole); an unknown topic has none. */
        @JvmStatic
        fun getTopicColor(context: Context, topicId: String): Int {
            val id = context.resources.getIdentifier("topic_$topicId", "color", context.packageName).takeIf { it != 0 }
                ?: context.resources.getIdentifier("topic_top_$topicId", "color", context.packageName)
            require(id != 0) { "no colour for topic $topicId" }
            return ContextCompat.getColor(context, id)
        }

        /** How strongly a picked topic's colour tints its cover image; an unknown topic is all colour. */
        @JvmStatic
        fun getTopicAlpha(topicId: String): Float = if (topicId in allTopicsUnfiltered) 0.8f else 1f

        @JvmStatic
        fun getTopicTitle(context: Context, topicId: String): String = BriefingCategories.getName(context, topicId)

        @JvmStatic
        fun getTopicImageUrl(topicId: String): String? = BriefingCategories.getImageUrl(topicId)

        @JvmStatic
        fun getInstance(): TopicManager =
            instance ?: synchronized(this) {
                instance ?: TopicManager(PreferencesStore.getSettingsPreferences()).also { instance = it }
            }
    }
}
