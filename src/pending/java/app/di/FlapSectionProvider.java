package app.di;

import com.flipboard.networking.flap.FlapService;

import customfeed.SourcesRepository;

import inject.Factory;
import inject.Preconditions;

public final class FlapSectionProvider implements Factory {
  /**
   * Throws if the module returns null for this Flap service.
   */
  public static SourcesRepository provide(FlapService flapService) {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideFlapUser(flapService));
  }
}
