/*
 * Forwards virtual-screen bind, offset and unbind calls to a reflector built from a Context, but
 * only after a support check. The check's result is cached in static fields shared by every
 * instance. When the check fails, bind and unbind return false and getOffset returns a new Point,
 * which is (0, 0).
 */
package com.samsung.android.sdk.virtualscreen;

import android.content.Context;
import android.graphics.Point;

public class SVirtualScreenManager {
    private static boolean supported;
    private static boolean supportChecked;
    private SVirtualScreenManagerReflector reflector;

    static {
        supported = false;
        supportChecked = false;
    }

    private SVirtualScreenManager() {
        this.reflector = null;
    }

    public SVirtualScreenManager(Context context) {
        this.reflector = null;
        this.reflector = new SVirtualScreenManagerReflector(context);
    }

    public boolean bindVirtualScreen(int width, int height) {
        // Delegates with isOverlayOrderReverse set to false.
        return bindVirtualScreen(width, height, false);
    }

    public boolean bindVirtualScreen(int width, int height, boolean isOverlayOrderReverse) {
        if (isSupported()) {
            return this.reflector.a(width, height, isOverlayOrderReverse);
        }
        return false;
    }

    public Point getOffset() {
        if (isSupported()) {
            return this.reflector.c();
        }
        return new Point();
    }

    public boolean unbindVirtualScreen() {
        if (isSupported()) {
            return this.reflector.d();
        }
        return false;
    }

    // Checks support once and caches the result for all instances.
    private boolean isSupported() {
        // Once any instance has run the check, every later call in the process returns the cached
        // answer, whichever instance asks.
        if (supportChecked) {
            return supported;
        }
        if (new SVirtualScreen().a(1)) {
            // Both the SVirtualScreen check and the reflector's own check must pass; otherwise
            // supported keeps its false default.
            supported = this.reflector != null && this.reflector.b();
        }
        // Set even when unsupported, so a false result is not retried either.
        supportChecked = true;
        return supported;
    }
}
