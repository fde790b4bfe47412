package activitypub;

import dagger.internal.Preconditions;

/** The binary class name of {@code com.flipboard.external.ActivityPubInstanceSelectorViewModel}, the key its view model is provided under. */
public final class ActivityPubInstanceSelectorViewModelClassNameProvider {
    public static String className() {
        return Preconditions.checkNotNullFromProvides("com.flipboard.external.ActivityPubInstanceSelectorViewModel");
    }
}
