package flipboard.activities;

import topic.TopicStore;

/** The item detail screen the dependency component injects: it is handed the topic store. */
public class DetailActivity extends DetailActivityBase {
    public TopicStore topicStore;
}
