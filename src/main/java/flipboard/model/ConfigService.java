package flipboard.model;

import java.util.List;

/**
 * A service the app can connect to (the app's own, social networks, readers), as the services
 * configuration describes it.
 */
public class ConfigService extends ContentDrawerListItemBase {
    public String id;
    public String name;
    public boolean showSignIn;
    public String authenticationEndPoint;
    public String authenticationUserNameKey;
    public boolean newestCommentsFirst;
    /** The oldest app version the service works with; null for any. */
    public String minAndroidVersion;
    public String subsectionMethodName;
    public String pastTenseShareAlertTitle;
    public List<String> contentDomainURLs;
    /** The colour of the service's sign-in tile in the table of contents, hex without '#'. */
    public String tocServiceTileColor;
    /** The prompt of that tile; null for the app's default. */
    public String tocSignInText;

    public String tocSignInText() {
        return tocSignInText;
    }

    public String getName() {
        return name;
    }

    @Override
    public int getItemType() {
        return TYPE_SERVICE;
    }

    @Override
    public ConfigService copy() {
        return (ConfigService) super.copy();
    }
}
