package flipboard.boxer.model;

import com.google.gson.annotations.Expose;

/** Other renderings of an item's article page, by size. */
public class AlternateLinkUrls {
    @Expose
    public String flipmag;
    @Expose
    public String flipmagMedium;
    @Expose
    public String flipmagLarge;
}
