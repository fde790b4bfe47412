package flipboard.model.flapresponse;

/**
 * The fields every reply of the main API carries: whether the call succeeded and, when it did not,
 * the server's message and code.
 */
public class FlipboardBaseResponse {
    public boolean success;
    public String errormessage;
    public int errorcode;
    public long time;

    public boolean getSuccess() {
        return success;
    }
}
