/*
 * Returns the function from AppModule.provideSectionUsageEventBuilder that turns a category, an
 * action and two strings into a UsageEvent; a null function throws NullPointerException.
 */
package app.di;

import flipboard.toolbox.usage.UsageEvent;

import kotlin.jvm.functions.Function4;

import dagger.internal.Preconditions;

public final class UsageEventProvider {
  public static Function4<UsageEvent.EventCategory, UsageEvent.EventAction, String, String, UsageEvent> provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideSectionUsageEventBuilder());
  }
}
