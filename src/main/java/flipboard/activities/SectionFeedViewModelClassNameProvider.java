/*
 * Dagger factory yielding the section feed view model's class name: get delegates to the static
 * className, which runs SectionFeedViewModelClassName's string through the provides-null check.
 */
package flipboard.activities;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SectionFeedViewModelClassNameProvider implements Factory<String> {
  public SectionFeedViewModelClassNameProvider() {
  }
  
  /**
   * Returns SectionFeedViewModelClassName.className(), checked not null as a provided value.
   */
  public static String className() {
    return Preconditions.checkNotNullFromProvides(SectionFeedViewModelClassName.className());
  }

  @Override
  public String get() {
    return className();
  }
}
