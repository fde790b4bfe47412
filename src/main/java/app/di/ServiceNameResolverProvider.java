/*
 * Returns AppModule's ServiceNameResolver; a null from the module throws NullPointerException.
 */
package app.di;

import dagger.internal.Preconditions;


public final class ServiceNameResolverProvider {
  public static ServiceNameResolver provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideServiceNameResolver());
  }
}
