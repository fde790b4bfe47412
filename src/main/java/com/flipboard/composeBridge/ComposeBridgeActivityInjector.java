package com.flipboard.composeBridge;

import flipboard.service.FlipboardManager;

/** Hands the Compose bridge screen its hub. */
public final class ComposeBridgeActivityInjector {
    public static void injectFlipboardManager(ComposeBridgeActivity instance, FlipboardManager flipboardManager) {
        instance.flipboardManager = flipboardManager;
    }
}
