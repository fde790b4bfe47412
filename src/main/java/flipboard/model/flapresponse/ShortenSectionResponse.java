package flipboard.model.flapresponse;

/** The short link made for a section ("result") and its permanent link. */
public class ShortenSectionResponse extends FlipboardBaseResponse {
    public String result;
    public String permalink;
}
