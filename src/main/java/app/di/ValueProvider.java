/*
 * Returns the function from AppModule.provideSyncUserProvider, which takes no arguments and
 * returns nothing, throwing NullPointerException if it is null.
 */
package app.di;

import kotlin.jvm.functions.Function0;

import dagger.internal.Preconditions;

import kotlin.Unit;

public final class ValueProvider {
  public static Function0<Unit> provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideSyncUserProvider());
  }
}
