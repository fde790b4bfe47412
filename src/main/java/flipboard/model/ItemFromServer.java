package flipboard.model;

/** What every item from the server has: an id, its social activity id, and why it is shown. */
public interface ItemFromServer {
    String getId();

    String getSocialActivityId();

    Note getReason();
}
