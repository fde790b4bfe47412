package app.di;

import java.util.List;

import functions.Function0;

import inject.Factory;
import inject.Preconditions;

public final class StringListProvider implements Factory {
  /**
   * Throws if the module returns null, so injected dependents never see null.
   */
  public static Function0<List<String>> provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.mutedAuthors());
  }
}
