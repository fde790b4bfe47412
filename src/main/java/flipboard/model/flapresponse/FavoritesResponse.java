package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.TocSection;

/** The user's home favorites, the sections opted out of them and the list's version. */
public class FavoritesResponse extends FlipboardBaseResponse {
    public List<TocSection> results;
    public List<String> optOut;
    public int version;
}
