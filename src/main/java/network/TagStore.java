package network;

/** The dependency component's tag store, on its image loader. */
public final class TagStore {
    final ImageLoader imageLoader;

    public TagStore(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }
}
