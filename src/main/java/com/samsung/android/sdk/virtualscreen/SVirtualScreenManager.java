package com.samsung.android.sdk.virtualscreen;

import android.content.Context;
import android.graphics.Point;

public class SVirtualScreenManager {
    private static boolean b;
    private static boolean c;
    private SVirtualScreenManagerReflector a;

    static {
        b = false;
        c = false;
    }

    private SVirtualScreenManager() {
        this.a = null;
    }

    public SVirtualScreenManager(Context context) {
        this.a = null;
        this.a = new SVirtualScreenManagerReflector(context);
    }

    public boolean a(int width, int height) {
        return a(width, height, false);
    }

    public boolean a(int width, int height, boolean isOverlayOrderReverse) {
        if (c()) {
            return this.a.a(width, height, isOverlayOrderReverse);
        }
        return false;
    }

    /**
     * When support is absent this returns a new Point with both coordinates 0, never null.
     */
    public Point a() {
        if (c()) {
            return this.a.c();
        }
        return new Point();
    }

    public boolean b() {
        if (c()) {
            return this.a.d();
        }
        return false;
    }

    // Checks support once and caches the result for all instances.
    private boolean c() {
        if (c) {
            return b;
        }
        // The cache flag is set even when this check fails, so an unsupported result stays false
        // for the process and is never rechecked.
        if (new SVirtualScreen().a(1)) {
            boolean available = this.a != null && this.a.b();
            b = available;
        }
        c = true;
        return b;
    }
}
