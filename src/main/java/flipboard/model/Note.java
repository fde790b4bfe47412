package flipboard.model;

/** A short text the server attaches to an item, e.g. why it is shown. */
public class Note {
    public String text;

    public String getText() {
        return text;
    }
}
