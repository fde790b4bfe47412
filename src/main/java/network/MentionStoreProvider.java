/*
 * Returns a new mention store on every call.
 */
package network;

public final class MentionStoreProvider {
    public static MentionStore provide(LikeStore likeStore) {
        return new MentionStore();
    }
}
