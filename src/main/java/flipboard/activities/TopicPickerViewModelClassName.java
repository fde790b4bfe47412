/*
 * Supplies, as a fixed string, the binary name of the topic picker's nested view model.
 */
package flipboard.activities;

public final class TopicPickerViewModelClassName {
  public TopicPickerViewModelClassName() {
  }
  
  public static String className() {
    return "flipboard.activities.TopicPickerActivity$TopicPickerViewModel";
  }
}
