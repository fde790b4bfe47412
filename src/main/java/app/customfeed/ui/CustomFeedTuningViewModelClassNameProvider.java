package app.customfeed.ui;

import dagger.internal.Preconditions;

/** The binary class name of {@code com.flipboard.customFeed.CustomFeedTuningViewModel}, the key its view model is provided under. */
public final class CustomFeedTuningViewModelClassNameProvider {
    public static String className() {
        return Preconditions.checkNotNullFromProvides("com.flipboard.customFeed.CustomFeedTuningViewModel");
    }
}
