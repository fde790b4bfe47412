package flipboard.model;

import java.util.List;

/**
 * One entry of an item's social activity: a comment, like, share or flip, with its author.
 */
public class Commentary {
    public enum CommentVote { UP, NONE, DOWN }

    public static final String TYPE_COMMENT = "comment";
    public static final String TYPE_SHARE = "share";

    public String id;
    public String type;
    public String text;
    public String sourceURL;
    public String service;
    public String userid;
    public String authorDisplayName;
    public String authorUsername;
    public String authorDescription;
    public Image authorImage;
    /** Seconds since the epoch. */
    public long dateCreated;
    public List<FeedSectionLink> sectionLinks;
    /** Replies to this comment. */
    public List<Commentary> referredByItems;
    public boolean canDelete;
    public boolean hidden;
    /** The vote count state the server reports for the comment. */
    public CommentVote commentVoteState = CommentVote.NONE;
    /** The current user's own vote. */
    public CommentVote userVoteState = CommentVote.NONE;
    /** Set locally on a comment shown as a reply. */
    public transient boolean isResponse;

    public boolean isComment() {
        return TYPE_COMMENT.equals(type);
    }

    public boolean isShare() {
        return TYPE_SHARE.equals(type);
    }

    public FeedSectionLink findAuthorSectionLink() {
        return findSectionLink(FeedSectionLink.TYPE_AUTHOR);
    }

    public FeedSectionLink findMagazineSectionLink() {
        return findSectionLink(FeedSectionLink.TYPE_MAGAZINE);
    }

    private FeedSectionLink findSectionLink(String linkType) {
        return FeedSectionLink.findByType(sectionLinks, linkType);
    }
}
