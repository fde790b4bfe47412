package flipboard.activities;

import branch.BranchProvider;

public final class FirstLaunchCoverActivityInjector {
  public FirstLaunchCoverActivityInjector() {
  }
  
  /**
   * Assigns the given BranchProvider to the activity's branchProvider field.
   */
  public static void injectViewModel(FirstLaunchCoverActivity instance, BranchProvider defaultHandle) {
    instance.setBranchProvider(defaultHandle);
  }
}
