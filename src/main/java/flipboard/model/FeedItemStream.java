package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/** A feed fetched in one piece rather than streamed: its items and the server's status code. */
public class FeedItemStream extends FlipboardBaseResponse {
    public List<FeedItem> stream;
    public int code;

    public List<FeedItem> getStream() {
        return stream;
    }
}
