package flipboard.model.flapresponse;

/** The short link made for a URL, under "result". */
public class ShortenURLResponse extends FlipboardBaseResponse {
    public String result;
}
