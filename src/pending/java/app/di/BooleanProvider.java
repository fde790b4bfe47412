package app.di;

import functions.Function0;

import inject.Factory;
import inject.Preconditions;

public final class BooleanProvider implements Factory {
  /**
   * Throws if the module returns null, so injected dependents never see null.
   */
  public static Function0<Boolean> provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.emailConfirmed());
  }
}
