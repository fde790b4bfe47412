package flipboard.activities;

import branch.BranchProvider;

import kl.c_2;

public final class TopicPickerViewModelFactory implements c_2 {
  public TopicPickerViewModelFactory() {
  }
  
  /**
   * Builds a new TopicPickerViewModel with the given BranchProvider on every call.
   */
  public static TopicPickerActivity.TopicPickerViewModel create(BranchProvider handle) {
    return new TopicPickerActivity.TopicPickerViewModel(handle);
  }
}
