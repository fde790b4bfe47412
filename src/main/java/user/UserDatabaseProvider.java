/*
 * Hands out the FlipboardManager singleton's current user as the user store.
 */
package user;

import android.content.Context;
import android.content.SharedPreferences;

import flipboard.service.FlipboardManager;
import flipboard.service.SocialService;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** The user store: the hub's signed-in user. */
public final class UserDatabaseProvider {
    public static SocialService provide(Context context, SharedPreferences preferences, Function0<Unit> syncUser) {
        // The user is looked up on each call rather than kept here.
        return FlipboardManager.getInstance().getCurrentUser();
    }
}
