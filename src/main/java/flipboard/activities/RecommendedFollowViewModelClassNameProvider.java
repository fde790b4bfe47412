package flipboard.activities;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Returns the class name of RecommendedFollowViewModel, checked not null as a provided value.
 */
public final class RecommendedFollowViewModelClassNameProvider implements Factory<String> {
  public RecommendedFollowViewModelClassNameProvider() {
  }
  
  public static String className() {
    return Preconditions.checkNotNullFromProvides(RecommendedFollowViewModel.class.getName());
  }

  @Override
  public String get() {
    return className();
  }
}
