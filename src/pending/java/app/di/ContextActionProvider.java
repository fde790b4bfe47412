package app.di;

import android.content.Context;

import functions.Function1;
import functions.Function4;

import inject.Factory;
import inject.Preconditions;

import lang.Unit;

public final class ContextActionProvider implements Factory {
  /**
   * Throws if the module returns null, so injected dependents never see null navigator.
   */
  public static Function4<Context, String, String, Function1<Boolean, Unit>, Unit> provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.loginNavigator());
  }
}
