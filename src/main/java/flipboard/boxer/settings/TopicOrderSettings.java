package flipboard.boxer.settings;

import java.util.List;

import briefing.BriefingCategories;

/**
 * The configured order of the briefing topics: the order the feed and the picked topics follow.
 */
public class TopicOrderSettings {
    public static final List<String> topicOrder = BriefingCategories.categoryIds;
}
