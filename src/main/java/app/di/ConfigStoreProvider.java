/*
 * Returns the ConfigSettingsLoader from AppModule.provideConfigStore, throwing
 * NullPointerException rather than passing on null.
 */
package app.di;

import flipboard.service.ConfigSettingsLoader;

import dagger.internal.Preconditions;

public final class ConfigStoreProvider {
  public static ConfigSettingsLoader provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideConfigStore());
  }
}
