/*
 * Static factory building the topic picker's nested view model from a supplied BranchProvider.
 */
package flipboard.activities;

import branch.BranchProvider;

public final class TopicPickerViewModelFactory {
  public TopicPickerViewModelFactory() {
  }
  
  public static TopicPickerActivity.TopicPickerViewModel create(BranchProvider branchProvider) {
    return new TopicPickerActivity.TopicPickerViewModel(branchProvider);
  }
}
