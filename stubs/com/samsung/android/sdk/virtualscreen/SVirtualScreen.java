// Stand-in for the Samsung virtual-screen SDK's feature check (the SDK is not served by any registry): this host has no
// virtual screen, so no feature level is supported.
package com.samsung.android.sdk.virtualscreen;

public class SVirtualScreen {
    /** Whether the device supports the virtual-screen feature at [level]. */
    public boolean a(int level) {
        return false;
    }
}
