package settings;

import magazines.MagazineRepository;

/** Hands the push notification settings screen the magazine repository it reads and updates the subscriptions through. */
public final class PushNotificationsFragmentInjector {
    public static void injectMagazineRepository(PushNotificationsFragment instance, MagazineRepository magazineRepository) {
        instance.magazineRepository = magazineRepository;
    }
}
