/*
 * Builds the SourcesRepository from AppModule.provideSourcesRepository over the given FlapService,
 * throwing NullPointerException on a null result.
 */
package app.di;

import com.flipboard.networking.flap.FlapService;

import app.customfeed.ui.SourcesRepository;

import dagger.internal.Preconditions;

public final class FlapSectionProvider {
  public static SourcesRepository provide(FlapService flapService) {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideSourcesRepository(flapService));
  }
}
