package flipboard.model.flapresponse;

/** Whether a user name is free; the server may send a suggested name back. */
public class CheckUsernameResponse extends FlipboardBaseResponse {
    public String username;
    public boolean available;
}
