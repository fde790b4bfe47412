package flipboard.model.flapresponse;

/** The two short links made for one URL: one without and one with the item id. */
public class ShortenURLMultipleLinkResponse {
    public final String link;
    public final String itemLink;

    public ShortenURLMultipleLinkResponse(String link, String itemLink) {
        this.link = link;
        this.itemLink = itemLink;
    }
}
