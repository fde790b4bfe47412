/*
 * Returns a new tag store on every call.
 */
package network;

public final class TagStoreProvider {
    public static TagStore provide(ImageLoader imageLoader) {
        return new TagStore();
    }
}
