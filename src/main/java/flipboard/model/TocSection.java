package flipboard.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * A section as the user's table of contents lists it; boards add their id, version, root topic and
 * the topics they hold.
 */
public class TocSection {
    public String id;
    public String remoteid;
    public String title;
    public String description;
    public String service;
    public String feedType;
    public Image image;
    /** The section's image when only its address is known. */
    public String imageUrl;
    public String boardId;
    /** Revision of a board; updates must send the version they were made against. */
    public int version;
    public TopicInfo rootTopic;
    public List<TopicInfo> subsections = Collections.emptyList();
    public List<TopicInfo> magazines = Collections.emptyList();

    public String getId() {
        return id;
    }

    public String getRemoteId() {
        return remoteid;
    }

    public String getRemoteid() {
        return remoteid;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getVersion() {
        return version;
    }

    public String getBoardId() {
        return boardId;
    }

    public TopicInfo getRootTopic() {
        return rootTopic;
    }

    /** The user the section belongs to (an author's or a magazine owner's id). */
    public String userid;
    /** For an author section: whether the user follows the author. */
    public boolean followingAuthor;

    public String getUserid() {
        return userid;
    }

    public boolean isFollowingAuthor() {
        return followingAuthor;
    }

    public void setFollowingAuthor(boolean followingAuthor) {
        this.followingAuthor = followingAuthor;
    }

    /** Whether the user hid the section from the contents: it stays followed but is not offered. */
    public boolean hidden;
    /** Whether the section is private to its owner. */
    @SerializedName("private")
    public boolean _private;
    /** The user blocks the section's author. */
    public boolean isBlockingAuthor;
    /** Whether the section opens on its "today" feed. */
    public boolean todayFeed;

    public void setTodayFeed(boolean todayFeed) {
        this.todayFeed = todayFeed;
    }

    public TocSection() {
    }

    public TocSection(String remoteid) {
        this.remoteid = remoteid;
    }

    /** A label for the kind of TOC entry; "briefing" marks the sections made from briefing categories. */
    public String tag;
}
