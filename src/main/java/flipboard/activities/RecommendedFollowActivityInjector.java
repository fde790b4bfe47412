package flipboard.activities;

/**
 * Injects a RecommendedFollowActivity; RecommendedFollowActivityBase calls it at most once.
 */
public interface RecommendedFollowActivityInjector {
  void inject(RecommendedFollowActivity activity);
}
