package app.di;

import android.content.Context;

import functions.Function0;

import inject.Factory;
import inject.Preconditions;

public final class ContextStringProvider implements Factory {
  /**
   * Throws if the module returns null for this context.
   */
  public static Function0<String> provide(Context context) {
    return Preconditions.checkNotNull(AppModule.INSTANCE.profileName(context));
  }
}
