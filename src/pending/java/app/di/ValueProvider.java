package app.di;

import functions.Function0;

import inject.Factory;
import inject.Preconditions;

import lang.Unit;

public final class ValueProvider implements Factory {
  /**
   * Throws if the module returns null, so injected dependents never see null.
   */
  public static Function0<Unit> provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.syncUser());
  }
}
