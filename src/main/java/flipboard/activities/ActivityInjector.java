/*
 * Injection contract for a FlipboardActivity; HiltActivityBase casts its generated component to
 * it.
 */
package flipboard.activities;

public interface ActivityInjector {
  void inject(FlipboardActivity activity);
}
