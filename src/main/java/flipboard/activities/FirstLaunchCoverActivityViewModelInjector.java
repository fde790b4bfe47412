/*
 * Member-injection helper that passes a BranchProvider to a FirstLaunchCoverActivity through its
 * setter.
 */
package flipboard.activities;

import branch.BranchProvider;

public final class FirstLaunchCoverActivityViewModelInjector {
  public FirstLaunchCoverActivityViewModelInjector() {
  }
  
  public static void injectViewModel(FirstLaunchCoverActivity instance, BranchProvider branchProvider) {
    instance.setBranchProvider(branchProvider);
  }
}
