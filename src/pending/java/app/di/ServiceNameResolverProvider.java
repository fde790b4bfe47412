package app.di;

import inject.Factory;
import inject.Preconditions;

import services.ServiceNameResolver;

public final class ServiceNameResolverProvider implements Factory {
  /**
   * Throws if the module returns null, so injected dependents never see null.
   */
  public static ServiceNameResolver provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideServiceNameResolver());
  }
}
