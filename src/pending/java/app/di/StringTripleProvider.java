package app.di;

import functions.Function3;

import inject.Factory;
import inject.Preconditions;

import lang.Unit;

public final class StringTripleProvider implements Factory {
  /**
   * Throws if the module returns null, so injected dependents never see null.
   */
  public static Function3<String, String, String, Unit> provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.usageEventFactory());
  }
}
