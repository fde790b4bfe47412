package flipboard.model;

import java.util.List;

/** Boards the editors suggest for a locale. */
public class EditorialBoards {
    public List<TopicInfo> boards;
}
