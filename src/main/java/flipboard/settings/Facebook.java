/*
 * Holds one boolean setting, loaded once at class initialization from this class's preferences
 * file when a stored value exists.
 */
package flipboard.settings;

import app.resources.R;

import java.util.HashMap;
import java.util.Map;

public class Facebook extends Settings {
    public static final Map<String, Integer> STRINGS = new HashMap<String, Integer>(1);

    public static boolean implicit_share_facebook;

    static {
        STRINGS.put("facebook_implicit_share_facebook", R.string.facebook_open_graph_alert_title);
        // init skips STRINGS, since it only loads boolean and enum public fields, read by field
        // name.
        init(Facebook.class);
    }
}
