/*
 * Passes the given FlapService to AppModule.provideFlapStore and returns the FlapStore it builds;
 * a null store throws NullPointerException.
 */
package app.di;

import com.flipboard.networking.flap.FlapService;

import flap.FlapStore;

import dagger.internal.Preconditions;

public final class FlapServiceProvider {
  public static FlapStore provide(FlapService flapService) {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideFlapStore(flapService));
  }
}
