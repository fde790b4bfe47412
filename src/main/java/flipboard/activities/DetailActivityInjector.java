/*
 * DetailActivityBase casts the generated component to this to inject a DetailActivity.
 */
package flipboard.activities;

public interface DetailActivityInjector {
  void inject(DetailActivity activity);
}
