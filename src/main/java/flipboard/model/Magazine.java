package flipboard.model;

/**
 * A magazine the user made or contributes to, as the curator API lists it.
 */
public class Magazine {
    public static final String VISIBILITY_PUBLIC = "public";

    public String remoteid;
    public String magazineTarget;
    public String title;
    public String description;
    public String service;
    public String feedType;
    public String magazineVisibility;
    public boolean magazineContributorsCanInviteOthers;
    public Image image;

    public Magazine() {
    }

    /** The magazine a section link points at. */
    public Magazine(FeedSectionLink link) {
        remoteid = link.remoteid;
        title = link.title;
        description = link.description;
        service = link.service;
        feedType = link.feedType;
        image = link.image;
    }

    /** Visible to everyone, as opposed to private or unlisted magazines. */
    public boolean isMagazineVisible() {
        return magazineVisibility == null || VISIBILITY_PUBLIC.equals(magazineVisibility);
    }
}
