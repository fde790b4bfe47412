/*
 * SectionActivityBase casts its generated component to this for injection.
 */
package flipboard.activities;

public interface SectionActivityInjector {
  void inject(SectionActivity activity);
}
