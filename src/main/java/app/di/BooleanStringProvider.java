/*
 * Returns the String-to-Boolean function from AppModule.provideLoggedInProvider, throwing
 * NullPointerException if the module yields null.
 */
package app.di;

import kotlin.jvm.functions.Function1;

import dagger.internal.Preconditions;

public final class BooleanStringProvider {
  public static Function1<String, Boolean> provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideLoggedInProvider());
  }
}
