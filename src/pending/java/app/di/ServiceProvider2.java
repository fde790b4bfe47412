package app.di;

import flipboard.io.RequestLogger;

import http.Interceptor;

import inject.Factory;
import inject.Preconditions;

public final class ServiceProvider2 implements Factory {
  /**
   * Throws if the module returns null for this request logger.
   */
  public static Interceptor provide(RequestLogger requestLogger) {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideNetworkInterceptor(requestLogger));
  }
}
