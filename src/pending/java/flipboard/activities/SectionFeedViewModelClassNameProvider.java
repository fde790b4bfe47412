package flipboard.activities;

import kl.b_2;
import kl.c_2;

public final class SectionFeedViewModelClassNameProvider implements c_2 {
  public SectionFeedViewModelClassNameProvider() {
  }
  
  /**
   * Returns SectionFeedViewModelClassName.className() passed through b_2.c.
   */
  public static String className() {
    return b_2.c(SectionFeedViewModelClassName.className());
  }
}
