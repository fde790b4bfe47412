package flipboard.model.flapresponse;

import java.util.Collections;
import java.util.List;

/** The topic groups to pick from when customizing a board. */
public class CustomizeBoardResponse extends FlipboardBaseResponse {
    public List<TopicGroup> groups = Collections.emptyList();
}
