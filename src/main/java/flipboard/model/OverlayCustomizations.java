package flipboard.model;

/**
 * An image or text the server lays over one page of a storyboard item: which page
 * ({@link #targetMultipageIndex}), where (alignments and insets in dp, relative to the whole
 * screen), how big (an image's largest size in dp) and, for text, its font; a tap may open
 * {@link #clickOutURL}.
 */
public class OverlayCustomizations {
    public int targetMultipageIndex;
    public Image image;
    public String text;
    public String fontWeight;
    public String fontType;
    public float fontSize;
    public float lineHeightMultiple = 1f;
    /** "top", "center" or "bottom". */
    public String verticalAlignment;
    /** "left", "center" or "right". */
    public String horizontalAlignment;
    public float leftInset;
    public float rightInset;
    public float topInset;
    public float bottomInset;
    public float imageMaxWidth;
    public float imageMaxHeight;
    public String clickOutURL;
}
