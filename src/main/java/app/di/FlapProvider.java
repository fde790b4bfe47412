/*
 * Builds the BoardRepository from AppModule.provideBoardRepository over the given FlapService,
 * throwing NullPointerException on a null result.
 */
package app.di;

import com.flipboard.networking.flap.FlapService;

import app.customfeed.ui.BoardRepository;

import dagger.internal.Preconditions;

public final class FlapProvider {
  public static BoardRepository provide(FlapService flapService) {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideBoardRepository(flapService));
  }
}
