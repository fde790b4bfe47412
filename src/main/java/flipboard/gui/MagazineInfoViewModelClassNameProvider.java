package flipboard.gui;

import dagger.internal.Preconditions;

/** The binary class name of {@code flipboard.gui.MagazineInfoViewModel}, the key its view model is provided under. */
public final class MagazineInfoViewModelClassNameProvider {
    public static String className() {
        return Preconditions.checkNotNullFromProvides("flipboard.gui.MagazineInfoViewModel");
    }
}
