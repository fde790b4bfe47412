package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * A reply whose payload is a single value under "result".
 */
public class FlapObjectResult<T> extends FlipboardBaseResponse {
    public T result;
}
