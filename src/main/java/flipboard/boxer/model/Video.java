package flipboard.boxer.model;

import com.google.gson.annotations.Expose;

/** The video of a video item: where it plays. */
public class Video {
    @Expose
    public String url;
    /** The player's page of a video from a site other than YouTube (shown in the item detail). */
    @Expose
    public String web;
    /** The video's format. */
    @Expose
    public String type;

    private static final java.util.List<String> KNOWN_TYPES = java.util.Arrays.asList("mp4", "webm", "hls");

    /** A format the app's own player plays. */
    public boolean isKnownType() {
        return type != null && KNOWN_TYPES.contains(type);
    }
}
