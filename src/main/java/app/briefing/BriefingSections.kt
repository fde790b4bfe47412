/*
 * Builds briefing sections and, once per stored flag, adds them to the current user's table of
 * contents. Category ids are turned into remote section ids through a remotely fetched JSON map
 * keyed by locale, and per-locale subtopic data comes from a bundled asset. Both lookups fall back
 * to en_US. createBriefingSection tags each section, fills its subsections from enabled subtopics,
 * records category metadata and saves the section for the current user. upgradeBriefingToToc does
 * nothing while the stored flag is true, and restartUpgrade clears the flag first so the upgrade
 * runs again.
 */
package app.briefing

import android.content.Context
import com.google.gson.reflect.TypeToken
import flipboard.boxer.BoxerApplication
import flipboard.boxer.model.TopicState
import flipboard.boxer.settings.SubtopicsInfo
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore
import flipboard.service.Section
import prefs.PreferenceKey as PreferenceKeys
import app.json.JsonHelper
import briefing.BriefingCategories

object BriefingSections {
    /**
     * Stored in the settings preferences under "hasUpgradedBriefingToToc" with a default of false,
     * so the flag survives restarts; the delegated property below reads and writes through it.
     */
    private val upgradedPreference = PreferenceKeys.booleanPreference(
        PreferencesStore.getSettingsPreferences(), "hasUpgradedBriefingToToc", false
    )
    private var hasUpgradedBriefingToToc: Boolean by upgradedPreference

    private fun createBriefingSection(
        remoteId: String,
        categoryId: String,
        name: String,
        subtopicsData: List<SubtopicsInfo>?
    ): Section {
        val section = Section(remoteId, null, name, null, null, false).apply {
            tocSection.apply {
                tag = "briefing"
                // Subsections are built only when subtopicsData is non-null; otherwise they stay
                // as the Section constructor left them. States are walked in the topic manager's
                // order and rejected ones are dropped, so three states with one disabled give two
                // subsections.
                if (subtopicsData != null) subsections = buildList {
                    BriefingCategories.getTopicManager().getSubtopicStates(categoryId)?.forEach { (subtopicId, topicState) ->
                        val topicInfo = buildTopicInfo(subtopicsData, categoryId, subtopicId, topicState)
                        if (topicInfo != null) add(topicInfo)
                    }
                }
            }
            meta.apply {
                briefingCategoryId = categoryId
                briefingSectionImageUrl = BriefingCategories.getImageUrl(categoryId)
            }
        }
        // The section is saved before it is returned, so both getBriefingSection and the upgrade
        // path persist every section they build.
        FlipboardManager.getInstance().currentUser.saveSection(section)
        return section
    }

    private fun buildTopicInfo(
        subtopicsData: List<SubtopicsInfo>,
        categoryId: String,
        subtopicId: String,
        topicState: TopicState
    ): TopicInfo? {
        // Null is returned for a disabled subtopic, for a category or subtopic id with no entry in
        // the data, or for a null remoteid; when ids repeat, the first match wins at both levels.
        if (!topicState.state) return null
        val remoteId = subtopicsData.firstOrNull {
            it.id == categoryId
        }?.subtopics?.firstOrNull {
            it.id == subtopicId
        }?.remoteid ?: return null
        return TopicInfo().apply {
            title = topicState.name
            this.remoteid = remoteId
        }
    }

    private fun loadSubtopics(context: Context): Map<String, List<SubtopicsInfo>>? {
        // Reads the bundled asset into a map from locale key to subtopic list; callers treat a
        // null result as having no subtopics.
        val json = context.assets.open("briefing-subtopics.json")
        return JsonHelper.readFromStream<HashMap<String, List<SubtopicsInfo>>>(json, object : TypeToken<HashMap<String, List<SubtopicsInfo>>>() {})
    }

    private fun loadCategoryMap(): Map<String, Map<String, String>> {
        // If the fetch gives null bytes, jsonString is null, and any null parse result becomes an
        // empty map, so callers get no categories instead of null.
        val jsonString = FlipboardManager.getInstance().getRemoteFetcher("briefing-category-map-v2.json").readBytes()?.let { String(it, Charsets.UTF_8) }
        return JsonHelper.readFromString<Map<String, Map<String, String>>>(
            jsonString,
            object : TypeToken<Map<String, Map<String, String>>>() {})
            ?: emptyMap()
    }

    fun getBriefingSection(context: Context, remoteId: String, categoryId: String): Section {
        val subtopicsMap = loadSubtopics(context)
        // Only the exact locale and then en_US are tried here, with no language-only step.
        val subtopics = subtopicsMap?.get(BoxerApplication.instance.localeManager.currentLocale)
            ?: subtopicsMap?.get("en_US")
        val title = BriefingCategories.getName(context, categoryId)
        return createBriefingSection(remoteId, categoryId, title, subtopics)
    }

    fun getCategoryMapForLocale(): Map<String, String> {
        val categoryMap = loadCategoryMap()
        val currentLocale = BoxerApplication.instance.localeManager.currentLocale
        // falls back from the full locale to its language (e.g. en_US to en), then to en_US
        val languageIdx = currentLocale.indexOf('_')
        val languageOnly = if (languageIdx >= 0) currentLocale.substring(0, languageIdx) else currentLocale
        // For "fr_CA" the lookups are "fr_CA", then "fr", then "en_US", then an empty map; for a
        // locale with no underscore such as "de", languageOnly equals the locale, so the second
        // lookup repeats the first.
        return categoryMap[currentLocale] ?: categoryMap[languageOnly] ?: categoryMap["en_US"] ?: emptyMap()
    }

    fun restartUpgrade(context: Context) {
        // Clearing the flag first is what lets upgradeBriefingToToc get past its early return;
        // sections added by an earlier run are not removed here.
        hasUpgradedBriefingToToc = false
        upgradeBriefingToToc(context)
    }

    fun upgradeBriefingToToc(context: Context) {
        if (hasUpgradedBriefingToToc) return
        val currentLocale = BoxerApplication.instance.localeManager.currentLocale
        val categoryMap = getCategoryMapForLocale()
        val subtopicsMap = loadSubtopics(context)
        val subtopics = subtopicsMap?.get(currentLocale) ?: subtopicsMap?.get("en_US")

        val topics = BriefingCategories.getTopicManager().getTopics()
        // the default topics are used unless something besides "news" was picked
        val categoryIds = if (BriefingCategories.getTopicManager().usesDefaultTopics() || topics.topicIds.none { it != "news" }) {
            BriefingCategories.defaultTopicIds
        } else {
            topics.topicIds
        }

        topics.onlyUseForWelnetix = true
        // Category ids with no entry in the locale's map are skipped, so there can be fewer
        // sections than ids.
        val sections = categoryIds.mapNotNull {
            categoryMap[it]?.let { sectionId ->
                createBriefingSection(sectionId, it, BriefingCategories.getName(context, it), subtopics)
            }
        }
        val last = sections.size - 1
        for ((i, section) in sections.withIndex()) {
            // Sections go to positions 1 to n in the order of categoryIds, and the fourth argument
            // is true only for the last one: with three sections, only index 2 passes true.
            FlipboardManager.getInstance().currentUser.addSection(section, i + 1, false, i == last, "briefing_toc", null, null)
        }
        // The flag is set only after every section is added, so an exception earlier leaves it
        // false and the next call runs the upgrade again.
        hasUpgradedBriefingToToc = true
    }
}
