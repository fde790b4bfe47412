/*
 * Returns the function from AppModule.provideFeedbackSender, which takes a Context and four
 * strings and returns nothing; a null function throws NullPointerException.
 */
package app.di;

import android.content.Context;

import kotlin.jvm.functions.Function5;

import dagger.internal.Preconditions;

import kotlin.Unit;

public final class ContextStringsProvider {
  public static Function5<Context, String, String, String, String, Unit> provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideFeedbackSender());
  }
}
