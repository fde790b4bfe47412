/*
 * Injection contract that takes a TopicPickerActivity from its component.
 */
package flipboard.activities;

public interface TopicPickerActivityInjector {
  void inject(TopicPickerActivity activity);
}
