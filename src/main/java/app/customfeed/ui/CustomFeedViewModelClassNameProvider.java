package app.customfeed.ui;

import dagger.internal.Preconditions;

/** The binary class name of {@code com.flipboard.customFeed.CustomFeedViewModel}, the key its view model is provided under. */
public final class CustomFeedViewModelClassNameProvider {
    public static String className() {
        return Preconditions.checkNotNullFromProvides("com.flipboard.customFeed.CustomFeedViewModel");
    }
}
