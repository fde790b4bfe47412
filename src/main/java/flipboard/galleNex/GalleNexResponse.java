package flipboard.galleNex;

import flipboard.model.Magazine;
import flipboard.model.flapresponse.FlipboardBaseResponse;

/** The reply to creating a custom magazine: the magazine made. */
public class GalleNexResponse extends FlipboardBaseResponse {
    public Magazine magazine;
}
