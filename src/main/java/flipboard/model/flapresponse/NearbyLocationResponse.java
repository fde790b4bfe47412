package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.FeedSectionLink;

/** Local sections near a position. */
public class NearbyLocationResponse extends FlipboardBaseResponse {
    public List<FeedSectionLink> items;
}
