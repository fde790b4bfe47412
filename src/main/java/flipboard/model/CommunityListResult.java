package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/** Community groups (group magazines) a user belongs to. */
public class CommunityListResult extends FlipboardBaseResponse {
    public List<Magazine> communities;
}
