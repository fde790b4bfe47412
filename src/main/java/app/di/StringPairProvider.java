/*
 * Returns the two-string function from AppModule.provideItemLikeActivityTracker, which returns
 * nothing, throwing NullPointerException if it is null.
 */
package app.di;

import kotlin.jvm.functions.Function2;

import dagger.internal.Preconditions;

import kotlin.Unit;

public final class StringPairProvider {
  public static Function2<String, String, Unit> provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideItemLikeActivityTracker());
  }
}
