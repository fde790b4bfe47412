package flipboard.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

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
    /** The remote id of the section's "today" feed, when the favorite opens on one. */
    public String todayFeed;
    @SerializedName("private")
    public boolean _private;
    public String boardId;
    public List<TopicInfo> subsections;
    /** A feed the server makes up for the user rather than one the user follows. */
    public boolean dynamicFeed;
    /** The ad settings of the section's feed. */
    public AdHints adhints;
    public Image mastheadLogoLight;
    public Image mastheadLogoDark;
    public Image mastheadAvatarImageLight;
}
