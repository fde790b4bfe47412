package app.di;

import functions.Function2;

import inject.Factory;
import inject.Preconditions;

import lang.Unit;

public final class StringPairProvider implements Factory {
  /**
   * Throws if the module returns null, so injected dependents never see null.
   */
  public static Function2<String, String, Unit> provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.likeActivity());
  }
}
