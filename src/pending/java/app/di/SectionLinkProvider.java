package app.di;

import android.content.Context;

import com.flipboard.data.models.ValidSectionLink;

import functions.Function3;

import inject.Factory;
import inject.Preconditions;

import lang.Unit;

public final class SectionLinkProvider implements Factory {
  /**
   * Throws if the module returns null, so injected dependents never receive a null navigator.
   */
  public static Function3<Context, ValidSectionLink, String, Unit> provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.sectionNavigator());
  }
}
