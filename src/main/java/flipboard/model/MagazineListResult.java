package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/** Magazines a user owns or contributes to. */
public class MagazineListResult extends FlipboardBaseResponse {
    public List<Magazine> magazines;
}
