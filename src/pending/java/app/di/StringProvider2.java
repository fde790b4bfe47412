package app.di;

import functions.Function0;

import inject.Factory;
import inject.Preconditions;

public final class StringProvider2 implements Factory {
  /**
   * Throws if the module returns null, so injected dependents never see null.
   */
  public static Function0<String> provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.userEmail());
  }
}
