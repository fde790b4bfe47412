package app.di;

import functions.Function1;

import inject.Factory;
import inject.Preconditions;

public final class BooleanStringProvider implements Factory {
  /**
   * Throws if the module returns null, so injected dependents never see null.
   */
  public static Function1<String, Boolean> provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.loggedInChecker());
  }
}
