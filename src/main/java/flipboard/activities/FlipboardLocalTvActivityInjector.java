/*
 * FlipboardLocalTvActivityBase casts its generated component to this for injection.
 */
package flipboard.activities;

public interface FlipboardLocalTvActivityInjector {
  void inject(FlipboardLocalTvActivity activity);
}
