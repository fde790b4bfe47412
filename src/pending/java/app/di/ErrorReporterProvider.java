package app.di;

import inject.Factory;
import inject.Preconditions;

import reporting.ErrorReporter;

public final class ErrorReporterProvider implements Factory {
  /**
   * Throws if the module returns null, so injected dependents never see null.
   */
  public static ErrorReporter provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideErrorReporter());
  }
}
