package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/** The ad server's reply to a query or a metric: the ads placed, if any. */
public class FlintObject extends FlipboardBaseResponse {
    public List<Ad> ads;
}
