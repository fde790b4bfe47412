/*
 * Static factory that builds the login activity's nested view model from a supplied
 * BranchProvider, its only dependency.
 */
package flipboard.activities;

import branch.BranchProvider;


public final class AccountLoginViewModelFactory {
  public AccountLoginViewModelFactory() {
  }
  
  public static AccountLoginActivity.AccountLoginViewModel create(BranchProvider branchProvider) {
    return new AccountLoginActivity.AccountLoginViewModel(branchProvider);
  }
}
