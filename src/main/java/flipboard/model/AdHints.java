package flipboard.model;

/** What the server tells the ad code about a feed: the Google Ad Manager ad unit its ads are for. */
public class AdHints {
    public AdUnit gamAdUnit;
}
