/*
 * Returns the String supplier from AppModule.provideUserEmailProvider, throwing
 * NullPointerException on null.
 */
package app.di;

import kotlin.jvm.functions.Function0;

import dagger.internal.Preconditions;

public final class UserEmailProvider {
  public static Function0<String> provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideUserEmailProvider());
  }
}
