package flip;

import dagger.internal.Preconditions;

/** The binary class name of {@code com.flipboard.flip.MagazinePickerViewModel}, the key its view model is provided under. */
public final class MagazinePickerViewModelClassNameProvider {
    public static String className() {
        return Preconditions.checkNotNullFromProvides("com.flipboard.flip.MagazinePickerViewModel");
    }
}
