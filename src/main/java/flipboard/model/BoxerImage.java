package flipboard.model;

import com.google.gson.annotations.Expose;

/** An image as the briefing API sends it: one URL and its pixel size. */
public class BoxerImage {
    @Expose
    public String url;
    @Expose
    public long width;
    @Expose
    public long height;
}
