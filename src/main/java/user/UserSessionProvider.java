package user;

import flipboard.service.SocialService;

/** The user session: the signed-in user of the user store. */
public final class UserSessionProvider {
    public static SocialService provide(SocialService user) {
        return user;
    }
}
