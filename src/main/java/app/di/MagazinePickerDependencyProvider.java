package app.di;

import android.content.SharedPreferences;

import flipboard.service.PreferencesStore;

/** The magazine picker's preferences: the signed-in user's, where its sort order is kept. */
public final class MagazinePickerDependencyProvider {
    public static SharedPreferences provide() {
        return PreferencesStore.getUserPreferences();
    }
}
