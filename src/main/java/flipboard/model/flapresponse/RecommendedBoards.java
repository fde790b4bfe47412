package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.TopicInfo;

/** Boards suggested for the user and the editors' picks. */
public class RecommendedBoards extends FlipboardBaseResponse {
    public List<TopicInfo> recommendedResults;
    public List<TopicInfo> editorialResults;

    /** A reply worth keeping: successful and holding at least one list. */
    public boolean isValid() {
        return success && (recommendedResults != null || editorialResults != null);
    }
}
