package topic;

/** The topic store the dependency component hands the item detail screen. */
public final class TopicStore {
}
