package network;

/** The dependency component's image loader: the component makes it from the app context, the device and the preferences, and hands it on to the tag store. */
public final class ImageLoader {
}
