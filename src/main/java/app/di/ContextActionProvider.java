/*
 * Returns the four-argument function from AppModule.provideLoginNavigator, which takes a Context,
 * two strings and a Boolean callback; a null result throws NullPointerException.
 */
package app.di;

import android.content.Context;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

import dagger.internal.Preconditions;

import kotlin.Unit;

public final class ContextActionProvider {
  public static Function4<Context, String, String, Function1<Boolean, Unit>, Unit> provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideLoginNavigator());
  }
}
