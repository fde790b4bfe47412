package network;

/** The dependency component's profile store, made from the app context and the device; the component hands it to the main API's secondary interceptor. */
public final class ProfileStore {
}
