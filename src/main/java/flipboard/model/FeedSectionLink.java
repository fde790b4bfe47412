package flipboard.model;

/**
 * A link from an item to a section: the author's profile, the publisher, a topic, a magazine.
 */
public class FeedSectionLink {
    public static final String TYPE_TOPIC = "topic";
    public static final String TYPE_AUTHOR = "author";
    public static final String TYPE_MAGAZINE = "magazine";
    public static final String TYPE_OPT_OUT = "optOut";

    public String remoteid;
    public String title;
    public String description;
    public String subhead;
    /** What the link points at: "topic", "author", "magazine", ... */
    public String type;
    public String feedType;
    public String service;
    public String userID;
    public String username;
    public String authorUsername;
    public String authorDisplayName;
    public String verifiedType;
    public String topicTag;
    public Image image;
    /** A web address for the linked section, when it is shared as an item. */
    public String sourceURL;
    /** For a link inside a text: the linked words, and where they are as [start, length]. */
    public String text;
    public java.util.List<Integer> range;
    /** Why the link is shown with an item, e.g. "Because you follow Technology". */
    public String referringText;

    public String getRemoteId() {
        return remoteid;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getService() {
        return service;
    }

    /** The first link of the given type, or null. */
    static FeedSectionLink findByType(java.util.List<FeedSectionLink> links, String linkType) {
        if (links == null) return null;
        for (FeedSectionLink link : links) {
            if (linkType.equals(link.type)) return link;
        }
        return null;
    }

    /** The section this link names as a table of contents entry (the profile lists the user's storyboards so). */
    public TocSection toTocSection() {
        return new flipboard.service.Section(this).getTocSection();
    }
}
