package network;

/** The dependency component's mention store, on its like store. */
public final class MentionStore {
    final LikeStore likeStore;

    public MentionStore(LikeStore likeStore) {
        this.likeStore = likeStore;
    }
}
