package flipboard.activities;

import topic.TopicStore;

public final class DetailActivityViewModelInjector {
  public DetailActivityViewModelInjector() {
  }
  
  /**
   * Assigns the given TopicStore to the activity's topicStore field.
   */
  public static void injectViewModel(DetailActivity instance, TopicStore topicStore) {
    instance.topicStore = topicStore;
  }
}
