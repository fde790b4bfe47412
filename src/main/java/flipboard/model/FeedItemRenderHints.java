package flipboard.model;

/** How the server wants a group of items shown: its kind of layout, a subtitle, a header image. */
public class FeedItemRenderHints {
    public String type;
    public String subtitle;
    public Image headerImage;
    /** The item keeps the plain background rather than its image's color. */
    public boolean prefersNeutralBackgroundColor;
    /** A video starts by itself without sound; null when the server does not say. */
    public Boolean autoplayWithoutSound;
}
