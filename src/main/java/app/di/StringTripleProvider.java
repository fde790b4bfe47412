/*
 * Returns the three-string function from AppModule.provideActionLauncher, which returns nothing; a
 * null function throws NullPointerException.
 */
package app.di;

import kotlin.jvm.functions.Function3;

import dagger.internal.Preconditions;

import kotlin.Unit;

public final class StringTripleProvider {
  public static Function3<String, String, String, Unit> provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideActionLauncher());
  }
}
