package flipboard.boxer.model;

import com.google.gson.annotations.Expose;

/** The video of a video item: where it plays. */
public class Video {
    @Expose
    public String url;
}
