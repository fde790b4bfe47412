/*
 * Passes the Context to AppModule.provideAvatarGenerator and returns its
 * String-and-Integer-to-Drawable function, throwing NullPointerException if that function is null.
 */
package app.di;

import android.content.Context;
import android.graphics.drawable.Drawable;

import kotlin.jvm.functions.Function2;

import dagger.internal.Preconditions;

public final class ContextDrawableProvider {
  public static Function2<String, Integer, Drawable> provide(Context context) {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideAvatarGenerator(context));
  }
}
