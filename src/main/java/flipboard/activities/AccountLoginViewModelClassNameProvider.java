/*
 * Dagger factory yielding the login view model's class name: get delegates to the static
 * className, which runs AccountLoginViewModelClassName's string through the provides-null check.
 */
package flipboard.activities;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AccountLoginViewModelClassNameProvider implements Factory<String> {
  public AccountLoginViewModelClassNameProvider() {
  }
  
  /**
   * Returns AccountLoginViewModelClassName.className(), checked not null as a provided value.
   */
  public static String className() {
    return Preconditions.checkNotNullFromProvides(AccountLoginViewModelClassName.className());
  }

  @Override
  public String get() {
    return className();
  }
}
