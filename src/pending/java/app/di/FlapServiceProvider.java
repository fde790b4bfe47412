package app.di;

import com.flipboard.networking.flap.FlapService;

import flapstore.FlapStore;

import inject.Factory;
import inject.Preconditions;

public final class FlapServiceProvider implements Factory {
  /**
   * Throws if the module returns null for this Flap service.
   */
  public static FlapStore provide(FlapService flapService) {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideFlapStore(flapService));
  }
}
