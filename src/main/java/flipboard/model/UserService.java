package flipboard.model;

/** An account of the user on a service (flipboard, a social network), as userInfo lists it. */
public class UserService {
    /** The cookies of the service for this account (set in the web views). */
    public java.util.List<Cookie> cookies;

    public String service;
    public String userid;
    public String email;
    public boolean confirmedEmail;
    public String screenname;
    public String name;
    public Image profileImage;
    /** When the account was created, in seconds since the epoch. */
    public long createdTime;

    /** The account's profile section, as userInfo links it. */
    public FeedSectionLink profileSection;

    public FeedSectionLink getProfileSection() {
        return profileSection;
    }

    public String getService() {
        return service;
    }

    public String getUserid() {
        return userid;
    }

    public String getEmail() {
        return email;
    }

    public boolean getConfirmedEmail() {
        return confirmedEmail;
    }

    /** The profile's bio, as the user wrote it. */
    public String description;
}
