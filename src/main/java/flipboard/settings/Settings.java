package flipboard.settings;

import android.content.Context;
import android.content.SharedPreferences;

import flipboard.service.FlipboardManager;
import ads.CrashReporter;

import java.lang.reflect.Field;

/**
 * Helper class to regulate reading of a settings class
 */
public class Settings {
    public static SharedPreferences getPrefsFor(Class cls) {
        Context context = FlipboardManager.getInstance().getContext();
        // Each settings class gets its own preferences file, named by the class's full name, kept
        // private.
        return context.getSharedPreferences(cls.getName(), Context.MODE_PRIVATE);
    }

    /**
     * Read preferences of a settings class
     */
    public static void init(Class cls) {
        SharedPreferences prefs = getPrefsFor(cls);

        try {
            // Only public fields are read, and they must be static because null is passed as the
            // target. Fields that are not boolean or enum are skipped.
            for (Field field : cls.getFields()) {
                Class<?> fieldClass = field.getType();
                String name = field.getName();
                if (fieldClass == boolean.class) {
                    // A missing key leaves the field's declared default in place.
                    if (prefs.contains(name)) {
                        field.setBoolean(null, prefs.getBoolean(name, false));
                    }
                } else if (fieldClass.isEnum()) {
                    if (prefs.contains(name)) {
                        // An unknown enum name throws, which ends the loop, so any later fields
                        // keep their defaults.
                        Enum enumIv = Enum.valueOf((Class<Enum>) fieldClass, prefs.getString(name, null));
                        if (enumIv != null) {
                            field.set(null, enumIv);
                        }
                    }
                }
            }
        } catch (Exception e) {
            CrashReporter.reportNonFatal(e);
        }
    }
}
