package flipboard.model;

import java.util.Collections;
import java.util.List;

/**
 * A group of extra content the server sends with a section (its magazines, contributors, counts),
 * with hints on how to show it.
 */
public class SidebarGroup {
    public String groupId;
    public String title;
    public String usageType;
    public List<FeedItemRenderHints> renderHints = Collections.emptyList();
    public List<FeedItem> items;
    public List<Metric> metrics;
}
