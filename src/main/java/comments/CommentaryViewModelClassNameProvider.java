package comments;

import dagger.internal.Preconditions;

/** The binary class name of {@code com.flipboard.commentary.CommentaryViewModel}, the key its view model is provided under. */
public final class CommentaryViewModelClassNameProvider {
    public static String className() {
        return Preconditions.checkNotNullFromProvides("com.flipboard.commentary.CommentaryViewModel");
    }
}
