package app.di;

import android.content.Context;

import backend.BlackHoleBackend;

import flipboard.io.RequestLogger;
import flipboard.service.FlipboardManager;

import http.Interceptor;

import images.ImagePathProvider;

import inject.Factory;
import inject.Preconditions;

import java.util.List;

public final class ServiceListProvider implements Factory {
  /**
   * All five dependencies are passed unchanged to the module. Throws if the module returns null
   * rather than injecting a null manager.
   */
  public static FlipboardManager provide(Context context, RequestLogger requestLogger,
      List<Interceptor> flip, BlackHoleBackend blackHoleBackend, ImagePathProvider canGetImagePath) {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideFlipboard(context, requestLogger, flip, blackHoleBackend, canGetImagePath));
  }
}
