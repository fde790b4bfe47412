/*
 * Returns AppModule's ErrorReporter, throwing NullPointerException when the module returns null.
 */
package app.di;

import dagger.internal.Preconditions;


public final class ErrorReporterProvider {
  public static ErrorReporter provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideErrorReporter());
  }
}
