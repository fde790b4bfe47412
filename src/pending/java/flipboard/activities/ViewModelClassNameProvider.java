package flipboard.activities;

import kl.b_2;
import kl.c_2;

/**
 * Returns ViewModelClassName.className() passed through b_2.c.
 */
public final class ViewModelClassNameProvider implements c_2 {
  public ViewModelClassNameProvider() {
  }
  
  public static String className() {
    return b_2.c(ViewModelClassName.className());
  }
}
