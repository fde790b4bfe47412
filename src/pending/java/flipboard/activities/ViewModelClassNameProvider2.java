package flipboard.activities;

import kl.b_2;
import kl.c_2;

public final class ViewModelClassNameProvider2 implements c_2 {
  public ViewModelClassNameProvider2() {
  }
  
  public static String className() {
    // Returns ItemSocialBar.className() passed through b_2.c.
    return b_2.c(ItemSocialBar.className());
  }
}
