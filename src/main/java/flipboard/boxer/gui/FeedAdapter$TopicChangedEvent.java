package flipboard.boxer.gui;

/**
 * Event to indicate the topic has changed.
 */
public class FeedAdapter$TopicChangedEvent {
    /**
     * topic is the id of the section that became current. adapter identifies the sender.
     */
    final FeedAdapter adapter;
    public final String topic;

    public FeedAdapter$TopicChangedEvent(FeedAdapter adapter, String topic) {
        this.adapter = adapter;
        this.topic = topic;
    }
}
