package flipboard.activities;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class FirstLaunchCoverViewModelClassNameProvider implements Factory<String> {
  public FirstLaunchCoverViewModelClassNameProvider() {
  }
  
  public static String className() {
    // Returns the class name of FirstLaunchCoverViewModel, checked not null as a provided value.
    return Preconditions.checkNotNullFromProvides(FirstLaunchCoverViewModel.class.getName());
  }

  @Override
  public String get() {
    return className();
  }
}
