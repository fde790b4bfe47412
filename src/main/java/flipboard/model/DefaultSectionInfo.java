package flipboard.model;

/** A section a new user follows by default, as listed per locale in the first-launch sections file. */
public class DefaultSectionInfo {
    public String remoteid;
    public String title;
    public String imageURL;
}
