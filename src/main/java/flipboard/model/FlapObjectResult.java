package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * A reply whose payload is a single value under "result".
 */
public class FlapObjectResult<T> extends FlipboardBaseResponse {
    public T result;
    /** The status the server gives the call, 200 when it was done. */
    public int code;
}
