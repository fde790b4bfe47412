package app.di;

import configstore.ConfigStore;

import inject.Factory;
import inject.Preconditions;

public final class ConfigStoreProvider implements Factory {
  /**
   * Throws if the module returns null, so injected dependents never see null.
   */
  public static ConfigStore provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideConfigStore());
  }
}
