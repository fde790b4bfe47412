package flipboard.toolbox;

/**
 * An object that a {@link RecycleBin} tells when it is pooled and when it is taken out again for reuse.
 */
public interface RecycleBin$Recyclable {
    void onAddToBin(RecycleBin bin);

    void onRemoveFromBin(RecycleBin bin);
}
