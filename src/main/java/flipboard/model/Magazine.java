package flipboard.model;

import flipboard.service.MagazineVisibility;

/**
 * A magazine the user made or contributes to, as the curator API lists it.
 */
public class Magazine {
    public String remoteid;
    public String magazineTarget;
    public String title;
    public String description;
    public String service;
    public String feedType;
    public String imageURL;
    public Image image;
    public MagazineVisibility magazineVisibility;
    public String magazineCategory;
    public boolean magazineIsDefault;
    /** Seconds since the epoch. */
    public long magazineDateCreated;
    public boolean magazineContributorsCanInviteOthers;
    public boolean exchange;
    public Author author;

    /** The magazine's owner. */
    public static class Author {
        public String userid;
        public String authorDisplayName;
        public String authorUsername;
        public Image authorImage;
    }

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

    /** Visible to everyone; magazines sent without a visibility are public. */
    public boolean isMagazineVisible() {
        return magazineVisibility != MagazineVisibility.privateMagazine;
    }
}
