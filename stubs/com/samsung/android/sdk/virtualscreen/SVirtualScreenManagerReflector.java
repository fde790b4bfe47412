// Stand-in for the Samsung virtual-screen SDK's access to the device's virtual-screen service (not served by any
// registry): this host has no such service, so it is never available and nothing is bound.
package com.samsung.android.sdk.virtualscreen;

import android.content.Context;
import android.graphics.Point;

class SVirtualScreenManagerReflector {
    SVirtualScreenManagerReflector(Context context) {
    }

    /** Binds the virtual screen of the given size; never, with no service. */
    boolean a(int width, int height, boolean isOverlayOrderReverse) {
        return false;
    }

    /** Whether the service is there. */
    boolean b() {
        return false;
    }

    /** The virtual screen's offset. */
    Point c() {
        return new Point();
    }

    /** Unbinds the virtual screen. */
    boolean d() {
        return false;
    }
}
