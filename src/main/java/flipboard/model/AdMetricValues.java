package flipboard.model;

/**
 * The metric values of an ad: for each viewer action, the value reported to the ad server's metric
 * endpoint when it happens.
 */
public class AdMetricValues {
    public String viewed;
    /** Reported when the item (a storyboard's page) is shown. */
    public String display;
    public String like;
    public String share;
    public String flip;
    public String pause;
    public String rewind;
    public String tap_to_expand;
    public String collapse;
    public String loops;
    public String playback_duration;
    public String playback_0;
    public String playback_25;
    public String playback_50;
    public String playback_75;
    public String playback_100;
    /** Reported when the section an ad brought is followed, and when it is unfollowed. */
    public String follow;
    public String unfollow;

    public String getShare() {
        return share;
    }

    /** The value for a playback quartile: 0 start, 1 a quarter, 2 half, 3 three quarters, 4 end. */
    public String getImpressionForPosition(int quartile) {
        switch (quartile) {
            case 0: return playback_0;
            case 1: return playback_25;
            case 2: return playback_50;
            case 3: return playback_75;
            case 4: return playback_100;
            default: return null;
        }
    }
}
