package network;

/** The dependency component's like store, made from the settings preferences; the component hands it on to the mention store. */
public final class LikeStore {
}
