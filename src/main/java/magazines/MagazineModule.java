package magazines;

import com.flipboard.networking.flap.FlapService;

/** The dependency component's storage module: the magazine repository on the main API. */
public final class MagazineModule {
    public MagazineRepository provideMagazineRepository(FlapService flapService) {
        return new MagazineRepository(flapService);
    }
}
