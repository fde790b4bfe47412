package gallenex;

import dagger.internal.Preconditions;

/** The binary class name of {@code flipboard.galleNex.GalleNexViewModel}, the key its view model is provided under. */
public final class GalleNexViewModelClassNameProvider {
    public static String className() {
        return Preconditions.checkNotNullFromProvides("flipboard.galleNex.GalleNexViewModel");
    }
}
