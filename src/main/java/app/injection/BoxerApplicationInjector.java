/*
 * Static setters that write the hub and the network-configuration function straight into
 * BoxerApplication's fields; neither reads the other, so their order does not matter.
 */
package app.injection;

import android.app.Application;

import flipboard.boxer.BoxerApplication;
import flipboard.service.FlipboardManager;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Hands the application its hub and its network set-up. */
public final class BoxerApplicationInjector {
    public static void injectFlipboardManager(BoxerApplication instance, FlipboardManager service) {
        instance.service = service;
    }

    /**
     * The function is only stored here, not run.
     */
    public static void injectHttpComponent(BoxerApplication instance, Function1<Application, Unit> networkConfigInitializationFunc) {
        instance.networkConfigInitializationFunc = networkConfigInitializationFunc;
    }
}
