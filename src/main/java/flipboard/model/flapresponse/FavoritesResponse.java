package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.FeedSection;

/** The user's home favorites, the sections opted out of them and the list's version. */
public class FavoritesResponse extends FlipboardBaseResponse {
    public List<FeedSection> results;
    public OptOut optOut;
    public int version;

    /** The sections the user took off the home favorites. */
    public static class OptOut {
        public List<FeedSection> feedSections;
    }
}
