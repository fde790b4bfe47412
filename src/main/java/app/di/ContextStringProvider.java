/*
 * Builds the String supplier from AppModule.provideProfileNameProvider with the given Context; a
 * null result throws NullPointerException.
 */
package app.di;

import android.content.Context;

import kotlin.jvm.functions.Function0;

import dagger.internal.Preconditions;

public final class ContextStringProvider {
  public static Function0<String> provide(Context context) {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideProfileNameProvider(context));
  }
}
