package flipboard.boxer.model;

import flipboard.boxer.settings.TopicOrderSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sets the order of topics based on configuration.
 */
public class TopicOrder {

    /**
     * Requires a non-empty list. The first briefing keeps its place, and the rest are stably
     * sorted by the configured topic order.
     */
    public static List<Briefing> sortFeed(List<Briefing> topics) {
        List<Briefing> result = new ArrayList<>(topics);

        if (result.size() > 1) {
            Collections.sort(result.subList(1, result.size()), new Comparator<Briefing>() {
                @Override
                public int compare(Briefing topic1, Briefing topic2) {
                    return topicCompare(topic1.topic.id, topic2.topic.id);
                }
            });
        }

        // The first briefing's own item list is sorted in place, so the caller sees the change.
        List<Item> items = result.get(0).items;
        Collections.sort(items, new Comparator<Item>() {
            @Override
            public int compare(Item o1, Item o2) {
                return topicCompare(o1.topic.id, o2.topic.id);
            }
        });

        // Put the first element with an image in the first place.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).image != null) {
                Collections.swap(items, 0, i);
                break;
            }
        }

        return result;
    }

    /**
     * Returns the difference of positions in the configured order. Indices 2 and 5 give -3.
     */
    private static int topicCompare(String id1, String id2) {
        int topic1 = TopicOrderSettings.topicOrder.indexOf(id1);
        int topic2 = TopicOrderSettings.topicOrder.indexOf(id2);

        // Ids not in the list go after all listed ids, in no order among themselves.
        if (topic1 < 0) {
            topic1 = Integer.MAX_VALUE;
        }
        if (topic2 < 0) {
            topic2 = Integer.MAX_VALUE;
        }

        return topic1 - topic2;
    }

}
