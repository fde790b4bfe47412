package app.di;

import flipboard.toolbox.usage.UsageEvent;

import functions.Function4;

import inject.Factory;
import inject.Preconditions;

public final class UsageEventProvider implements Factory {
  /**
   * Throws if the module returns null, so injected dependents never see null builder.
   */
  public static Function4<UsageEvent.EventCategory, UsageEvent.EventAction, String, String, UsageEvent> provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.usageEventBuilder());
  }
}
