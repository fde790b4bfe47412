package flipboard.activities;

import dagger.internal.Preconditions;

/** The binary class name of {@code flipboard.activities.TopicPickerActivity$TopicPickerViewModel}, the key its view model is provided under. */
public final class TopicPickerViewModelClassNameProvider {
    public static String className() {
        return Preconditions.checkNotNullFromProvides("flipboard.activities.TopicPickerActivity$TopicPickerViewModel");
    }
}
