/*
 * Builds the MagazineRepository from AppModule.provideMagazineApi over the given FlapService, and
 * throws NullPointerException if the module returns null.
 */
package app.di;

import com.flipboard.networking.flap.FlapService;

import dagger.internal.Preconditions;

import magazines.MagazineRepository;

public final class FlapModelProvider {
  public static MagazineRepository provide(FlapService flapService) {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideMagazineApi(flapService));
  }
}
