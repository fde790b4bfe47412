package flipboard.model;

/** An invitation to contribute to a magazine. */
public class Invite {
    public String title;
    public String description;
    public String magazineTarget;
    public String authorDisplayName;
    public String inviteToken;
    /** Why accepting the invite failed, when it did. */
    public String inviteFailureMessage;
    public Image image;
}
