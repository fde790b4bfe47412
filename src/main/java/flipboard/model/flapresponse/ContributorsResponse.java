package flipboard.model.flapresponse;

import java.util.Collections;
import java.util.List;

import flipboard.model.Commentary;

/** Contributors or members of a magazine or group, one page at a time. */
public class ContributorsResponse extends FlipboardBaseResponse {
    public List<Commentary> contributors = Collections.emptyList();
    public String pageKey;
}
