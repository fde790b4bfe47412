package app.di;

import kotlin.jvm.functions.Function1;

import dagger.internal.Preconditions;

public final class StringMapProvider {
  /**
   * Throws if the module returns null, so injected dependents never see null.
   */
  public static Function1<String, String> provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideServiceAccountIdProvider());
  }
}
