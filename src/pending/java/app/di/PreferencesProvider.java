package app.di;

import android.content.SharedPreferences;

import appinfo.AppConfig;

import inject.Factory;
import inject.Preconditions;

public final class PreferencesProvider implements Factory {
  /**
   * Throws if the module returns null for these shared preferences.
   */
  public static AppConfig provide(SharedPreferences sharedPreferences) {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideConfig(sharedPreferences));
  }
}
