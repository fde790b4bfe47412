/*
 * Builds the Config from the given SharedPreferences through AppModule.provideConfig; a null
 * Config throws NullPointerException.
 */
package app.di;

import android.content.SharedPreferences;

import appconfig.Config;

import dagger.internal.Preconditions;

public final class PreferencesProvider {
  public static Config provide(SharedPreferences sharedPreferences) {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideConfig(sharedPreferences));
  }
}
