package flipboard.model;

import com.google.gson.annotations.SerializedName;

import flipboard.service.MagazineVisibility;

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

    // What the section meta item of a feed (updateFeed) tells about the section beyond its identity.
    /** Why an invitation to contribute could not be used, when the server refused it. */
    public String inviteMessage;
    public boolean isBlockingAuthor;
    /** The items are numbered (a list). */
    public boolean enumerated;
    /** The topic's tile image. */
    public Image brick;
    public boolean magazineContributorsCanInviteOthers;
    public String contentService;
    public String partnerId;
    public String campaignTarget;
    public String authorDisplayName;
    /** The profile of the section's author. */
    public FeedSectionLink profileSectionLink;
    public String authorUsername;
    public Image authorImage;
    public String authorDescription;
    public String magazineTarget;
    public MagazineVisibility magazineVisibility;
    public boolean magazineBellNotificationsEnabled;
    public boolean canAddToFlipboard;
    public boolean canShare;
    /** The user is a member of the section (a community group). */
    public boolean member;
    /** The target to join or leave the section (a community group) with. */
    public String joinTarget;
    public Note reason;
    public String reasonSimple;
    public boolean sponsoredAuthor;
    public String sourceURL;
    public boolean videoIcon;
    /** How to show the section when it has no items; when set, the feed has no more pages. */
    public String noContentDisplayStyle;

    public boolean isMember() {
        return member;
    }
}
