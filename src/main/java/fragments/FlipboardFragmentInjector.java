package fragments;

import flipboard.service.FlipboardManager;

/** Hands a {@link FlipboardFragment} the app's hub. */
public final class FlipboardFragmentInjector {
    public static void injectFlipboardManager(FlipboardFragment instance, FlipboardManager flipboardManager) {
        instance.flipboardManager = flipboardManager;
    }
}
