package app.di;

import android.content.Context;

import flipboard.service.FlipboardManager;

import dagger.internal.Preconditions;

public final class ServiceListProvider {
  /**
   * The context is passed unchanged to the module. Throws if the module returns null rather than
   * injecting a null manager.
   */
  public static FlipboardManager provide(Context context) {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideFlipboardManager(context));
  }
}
