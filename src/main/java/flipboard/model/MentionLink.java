package flipboard.model;

/**
 * A mention of a user inside a comment's text: who, and where in the text. Sent as a form field in
 * its string form.
 */
public class MentionLink {
    public String userid;
    public String username;
    public String displayName;
    public int start;
    public int end;

    @Override
    public String toString() {
        return "{\"type\":\"user\",\"userid\":\"" + userid + "\",\"username\":\"" + username
                + "\",\"start\":" + start + ",\"end\":" + end + "}";
    }
}
