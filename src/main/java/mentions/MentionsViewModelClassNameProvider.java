package mentions;

import dagger.internal.Preconditions;

/** The binary class name of {@code com.flipboard.mentions.MentionsViewModel}, the key its view model is provided under. */
public final class MentionsViewModelClassNameProvider {
    public static String className() {
        return Preconditions.checkNotNullFromProvides("com.flipboard.mentions.MentionsViewModel");
    }
}
