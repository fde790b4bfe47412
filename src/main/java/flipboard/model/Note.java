package flipboard.model;

/** A short text the server attaches to an item, e.g. why it is shown. */
public class Note {
    public String text;
    /** The sections the text links to (e.g. the topics the reason names). */
    public java.util.List<FeedSectionLink> sectionLinks;

    public String getText() {
        return text;
    }
}
