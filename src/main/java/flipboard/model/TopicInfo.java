package flipboard.model;

/**
 * A topic (or board) the user can pick: its section id, title and the state of the pick.
 */
public class TopicInfo {
    public String remoteid;
    public String title;
    public String service;
    public String feedType;
    public String author;
    public String customizationType;
    public Image tileImage;
    public long followers;
    /** The server's suggestion to pick this topic in advance. */
    public boolean preselect;
    /** Set while the user picks; not part of the server's reply. */
    public transient boolean isSelected;
    /** Set on the topics a Branch deep link brought in. */
    public transient boolean isFromBranch;

    /** The id of the section's social object, which its commentary (follower metrics) is kept under. */
    public String socialId;
    private transient String followersText;

    public TopicInfo() {
    }

    /** The topic a recommended section names. */
    public TopicInfo(FeedSection section) {
        this(section.remoteid, section.title, section.service, section.feedType);
        this.tileImage = section.tileImage != null ? section.tileImage : section.image;
        this.followers = section.followers;
        this.socialId = section.socialId;
    }

    public TopicInfo(String remoteid, String title, String service, String feedType) {
        this.remoteid = remoteid;
        this.title = title;
        this.service = service;
        this.feedType = feedType;
    }

    public boolean isTopic() {
        return FeedSectionLink.TYPE_TOPIC.equals(feedType) || (remoteid != null && remoteid.startsWith("flipboard/topic"));
    }

    /** The follower count for display: 1234 as "1.2K", 2500000 as "2.5M"; the server's own form once set. */
    public String getFollowersFormatted() {
        return followersText != null ? followersText : formatCount(followers);
    }

    /** Keeps the follower count as the server displays it (from a metric's value). */
    public void setFollowersFormatted(String followersText) {
        this.followersText = followersText;
    }

    static String formatCount(long count) {
        if (count < 1000) return String.valueOf(count);
        if (count < 1000000) return trim(count / 1000.0) + "K";
        return trim(count / 1000000.0) + "M";
    }

    private static String trim(double value) {
        double rounded = Math.floor(value * 10) / 10;
        return rounded == Math.floor(rounded) ? String.valueOf((long) rounded) : String.valueOf(rounded);
    }

    /** A topic a Branch deep link brought in (the recommended follow, the topic picker's first pick). */
    public TopicInfo(String remoteid, String title, boolean isFromBranch) {
        this.remoteid = remoteid;
        this.title = title;
        this.isFromBranch = isFromBranch;
    }
}
