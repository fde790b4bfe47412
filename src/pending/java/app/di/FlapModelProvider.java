package app.di;

import com.flipboard.networking.flap.FlapService;

import inject.Factory;
import inject.Preconditions;

import magazines.MagazineApi;

public final class FlapModelProvider implements Factory {
  /**
   * Throws if the module returns null for this Flap service.
   */
  public static MagazineApi provide(FlapService flapService) {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideMagazineApi(flapService));
  }
}
