package flipboard.model;

/**
 * One result of a section search: a topic, magazine, profile, story or the keyword itself.
 */
public class SearchResultItem {
    public static final String FEED_TYPE_TOPIC = "topic";
    public static final String FEED_TYPE_MAGAZINE = "magazine";
    public static final String FEED_TYPE_PROFILE = "profile";
    public static final String FEED_TYPE_STORY = "story";
    public static final String FEED_TYPE_KEYWORD_SEARCH = "keywordSearch";
    public static final String FEED_TYPE_LOADING = "loading";

    public String remoteid;
    public String title;
    public String feedType;
    public String service;
    public String userid;
    public String imageURL;
    /** For a magazine: the display name of its author. */
    public String magazineAuthor;
    public String category;
    public String searchTerm;
    /** For a topic: how a board made from it is customized ("none" when it is not). */
    public String customizationType;
    /** The "see more" key of the category this item closes, when there are more results. */
    public String moreResult;
    /** True for a placeholder row that later results replace. */
    public boolean replace;
    /** Third-party results: the group this result belongs to, and the list that holds the group. */
    public String categoryTitle;
    public String categoryList;
    /** Orders results within a group, and groups within a list: heaviest first. */
    public int categoryWeight;
    public int categoryListWeight;
}
