package app.di;

import flipboard.io.RequestLogger;

import inject.Factory;
import inject.Preconditions;

public final class ServiceLinkProvider implements Factory {
  /**
   * Throws if the module returns null, so injected dependents never see null.
   */
  public static RequestLogger provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideRequestLogger());
  }
}
