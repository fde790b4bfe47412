package flipboard.activities;

import ca.EmbeddedItem;

public final class DetailActivityViewModelInjector {
  public DetailActivityViewModelInjector() {
  }
  
  /**
   * Assigns the given EmbeddedItem to the activity's embeddedItem field.
   */
  public static void injectViewModel(DetailActivity instance, EmbeddedItem defaultHandle) {
    instance.embeddedItem = defaultHandle;
  }
}
