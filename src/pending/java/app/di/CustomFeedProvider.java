package app.di;

import com.flipboard.customFeed.WebdomainRepository;

import inject.Factory;
import inject.Preconditions;

public final class CustomFeedProvider implements Factory {
  /**
   * Throws if the module returns null, so injected dependents never see null.
   */
  public static WebdomainRepository provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideCustomFeedRepository());
  }
}
