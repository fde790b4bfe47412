package app.di;

import com.flipboard.util.Log;

/** The log a flip's failures are reported to: the app's main log. */
public final class FlipDependencyProvider {
    public static Log provide() {
        return Log.main;
    }
}
