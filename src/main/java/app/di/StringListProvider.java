/*
 * Returns the supplier of string lists from AppModule.provideMutedAuthorsProvider, throwing
 * NullPointerException on null.
 */
package app.di;

import java.util.List;

import kotlin.jvm.functions.Function0;

import dagger.internal.Preconditions;

public final class StringListProvider {
  public static Function0<List<String>> provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideMutedAuthorsProvider());
  }
}
