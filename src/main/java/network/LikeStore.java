package network;

import android.content.SharedPreferences;

/** The dependency component's like store, on the settings preferences. */
public final class LikeStore {
    final SharedPreferences preferences;

    public LikeStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }
}
