package network;

/** The dependency component's mention store, made on its like store; the component hands it to the main API's interceptors. */
public final class MentionStore {
}
