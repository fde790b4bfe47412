package flipboard.activities;

import branch.BranchProvider;

import kl.c_2;

public final class AccountLoginViewModelFactory implements c_2 {
  public AccountLoginViewModelFactory() {
  }
  
  /**
   * Builds a new AccountLoginViewModel with the given BranchProvider on every call.
   */
  public static AccountLoginActivity.AccountLoginViewModel create(BranchProvider handle) {
    return new AccountLoginActivity.AccountLoginViewModel(handle);
  }
}
