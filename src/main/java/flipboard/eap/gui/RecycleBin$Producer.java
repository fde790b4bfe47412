/*
 * Supplies a new item whenever a recycle bin must create one.
 */
package flipboard.eap.gui;

public interface RecycleBin$Producer<T> {
        T create();
    }
