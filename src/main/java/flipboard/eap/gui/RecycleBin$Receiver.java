/*
 * Callback that takes an item handed out by a recycle bin.
 */
package flipboard.eap.gui;

public interface RecycleBin$Receiver<T> {
        void accept(T recycled);
    }
