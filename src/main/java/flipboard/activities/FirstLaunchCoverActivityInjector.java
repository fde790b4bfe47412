package flipboard.activities;

/**
 * Injects a FirstLaunchCoverActivity: the injector FirstLaunchCoverActivityBase casts the screen's component to.
 */
public interface FirstLaunchCoverActivityInjector {
  void inject(FirstLaunchCoverActivity activity);
}
