/*
 * Returns AppModule's RequestLogger, throwing NullPointerException if the module returns null.
 */
package app.di;

import flipboard.io.RequestLogger;

import dagger.internal.Preconditions;

public final class ServiceLinkProvider {
  public static RequestLogger provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideRequestLogger());
  }
}
