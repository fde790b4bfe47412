package flipboard.model;

/**
 * The section a "section" item links to, with what its tile shows.
 */
public class FeedSection {
    public String remoteid;
    public String title;
    public String description;
    public String feedType;
    public String service;
    public String userid;
    public String verifiedType;
    public String socialId;
    public Image image;
    public Image tileImage;
    /** Number of followers; filled in from the commentary when the feed has none. */
    public long followers;
}
