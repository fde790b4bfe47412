package app.di;

import android.content.Context;

import functions.Function5;

import inject.Factory;
import inject.Preconditions;

import lang.Unit;

public final class ContextStringsProvider implements Factory {
  /**
   * Throws if the module returns null, so injected dependents never see null.
   */
  public static Function5<Context, String, String, String, String, Unit> provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.feedbackSender());
  }
}
