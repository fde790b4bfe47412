package flipboard.activities;

import kl.b_2;
import kl.c_2;

public final class AccountLoginViewModelClassNameProvider implements c_2 {
  public AccountLoginViewModelClassNameProvider() {
  }
  
  /**
   * Returns AccountLoginViewModelClassName.className() passed through b_2.c.
   */
  public static String className() {
    return b_2.c(AccountLoginViewModelClassName.className());
  }
}
