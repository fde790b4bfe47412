package app.di;

import android.content.Context;
import android.graphics.drawable.Drawable;

import functions.Function2;

import inject.Factory;
import inject.Preconditions;

public final class ContextDrawableProvider implements Factory {
  /**
   * Throws if the module returns null for this context, never passing null on.
   */
  public static Function2<String, Integer, Drawable> provide(Context context) {
    return Preconditions.checkNotNull(AppModule.INSTANCE.avatarGenerator(context));
  }
}
