package flipboard.model;

/**
 * A push notification as the server sends it (its data keys are these field names); [group] says
 * who did what in which magazine for social notifications.
 */
public class NotificationMessage {
    /** The user the notification is for. */
    public String uid;
    public String title;
    public String alert;
    public String actionURL;
    public String ignoreUid;
    public String smallImage;
    public String largeImage;
    /** Seconds since the epoch; 0 when not sent. */
    public long dateSent;
    /** Milliseconds since the epoch after which the notification is no longer shown; 0 for never. */
    public long expireAt;
    public String usage_event_type;
    public String flab_cell_id;
    public String flab_experiment_id;
    public Group group;

    public static class Group {
        /** "addedPost", "commentedYourPost", "commentedPostYouCommented"... */
        public String type;
        public Actor actor;
        public Magazine magazine;

        public static class Actor {
            public int uid;
            public String name;
            /** The actor's avatar URL. */
            public String image;
        }

        public static class Magazine {
            public String magazineId;
            public String magazineText;
        }
    }
}
