package flipboard.model.flapresponse;

import java.util.Map;

/** Unread notification counts, by section id. */
public class UnreadNotificationsResponse extends FlipboardBaseResponse {
    public Map<String, Integer> unreadCounts;

    /** The count for one section; 0 when the server lists none for it. */
    public int getUnreadCount(String sectionId) {
        if (unreadCounts == null) return 0;
        Integer count = unreadCounts.get(sectionId);
        return count != null ? count : 0;
    }
}
