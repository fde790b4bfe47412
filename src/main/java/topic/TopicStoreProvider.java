/*
 * Hands out a new, empty TopicStore on each call.
 */
package topic;

public final class TopicStoreProvider {
    public static TopicStore provide() {
        return new TopicStore();
    }
}
