package comments;

import dagger.internal.Preconditions;

/** The binary class name of {@code com.flipboard.commentary.LikesCommentaryViewModel}, the key its view model is provided under. */
public final class LikesCommentaryViewModelClassNameProvider {
    public static String className() {
        return Preconditions.checkNotNullFromProvides("com.flipboard.commentary.LikesCommentaryViewModel");
    }
}
