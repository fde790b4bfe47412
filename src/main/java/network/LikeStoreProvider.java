/*
 * Returns a new like store on every call.
 */
package network;

import android.content.SharedPreferences;

public final class LikeStoreProvider {
    public static LikeStore provide(SharedPreferences preferences) {
        return new LikeStore();
    }
}
