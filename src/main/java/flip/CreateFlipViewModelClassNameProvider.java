package flip;

import dagger.internal.Preconditions;

/** The binary class name of {@code com.flipboard.flip.CreateFlipViewModel}, the key its view model is provided under. */
public final class CreateFlipViewModelClassNameProvider {
    public static String className() {
        return Preconditions.checkNotNullFromProvides("com.flipboard.flip.CreateFlipViewModel");
    }
}
