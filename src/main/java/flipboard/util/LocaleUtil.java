package flipboard.util;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/** Facts about the user's locale that layouts need. */
public final class LocaleUtil {

    private LocaleUtil() {
    }

    /** Whether the default locale writes right to left. */
    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}
