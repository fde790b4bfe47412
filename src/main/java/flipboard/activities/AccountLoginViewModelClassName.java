/*
 * Supplies, as a fixed string, the binary name of the login activity's nested view model class.
 */
package flipboard.activities;

public final class AccountLoginViewModelClassName {
  public AccountLoginViewModelClassName() {
  }
  
  public static String className() {
    return "flipboard.activities.AccountLoginActivity$AccountLoginViewModel";
  }
}
