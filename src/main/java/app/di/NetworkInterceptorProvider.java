/*
 * Builds the OkHttp Interceptor from AppModule.provideNetworkInterceptor around the RequestLogger,
 * throwing NullPointerException on a null result.
 */
package app.di;

import flipboard.io.RequestLogger;

import okhttp3.Interceptor;

import dagger.internal.Preconditions;

public final class NetworkInterceptorProvider {
  public static Interceptor provide(RequestLogger requestLogger) {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideNetworkInterceptor(requestLogger));
  }
}
