package settings;

import magazines.MagazineRepository;

/** Hands the magazine subscription settings screen the magazine repository it reads and updates the subscriptions through. */
public final class MagazineSubscriptionFragmentInjector {
    public static void injectMagazineRepository(MagazineSubscriptionFragment instance, MagazineRepository magazineRepository) {
        instance.magazineRepository = magazineRepository;
    }
}
