/*
 * Returns the WebdomainRepository from AppModule.provideWebdomainRepository, throwing
 * NullPointerException if the module returns null.
 */
package app.di;

import com.flipboard.customFeed.WebdomainRepository;

import dagger.internal.Preconditions;

public final class CustomFeedProvider {
  public static WebdomainRepository provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideWebdomainRepository());
  }
}
