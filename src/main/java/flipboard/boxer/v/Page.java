package flipboard.boxer.v;

import java.util.List;

import flipboard.boxer.model.Item;
import flipboard.boxer.model.Topic;

/**
 * One flip page of the briefing: up to three items of one topic.
 */
public class Page {
    public final Topic topic;
    public final List<Item> items;

    public Page(Topic topic, List<Item> items) {
        this.topic = topic;
        this.items = items;
    }
}
