package network;

/** The dependency component's tag store, made on its image loader; the component hands it to the main API's interceptors. */
public final class TagStore {
}
