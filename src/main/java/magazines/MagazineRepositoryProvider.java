/*
 * Passes the module's magazine repository to the component; Dagger throws NullPointerException if
 * the module returns null.
 */
package magazines;

import com.flipboard.networking.flap.FlapService;
import dagger.internal.Preconditions;

public final class MagazineRepositoryProvider {
    public static MagazineRepository provide(MagazineModule module, FlapService flapService) {
        return Preconditions.checkNotNullFromProvides(module.provideMagazineRepository(flapService));
    }
}
