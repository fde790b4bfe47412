package app.di;

import com.flipboard.networking.flap.FlapService;

import app.customfeed.ui.BoardRepository;

import inject.Factory;
import inject.Preconditions;

public final class FlapProvider implements Factory {
  /**
   * Throws if the module returns null for this Flap service.
   */
  public static BoardRepository provide(FlapService flapService) {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideFlapApi(flapService));
  }
}
