/*
 * Returns the function from AppModule.provideSectionNavigator, which takes a Context, a
 * ValidSectionLink and a String and returns nothing; a null function throws NullPointerException.
 */
package app.di;

import android.content.Context;

import com.flipboard.data.models.ValidSectionLink;

import kotlin.jvm.functions.Function3;

import dagger.internal.Preconditions;

import kotlin.Unit;

public final class SectionLinkProvider {
  public static Function3<Context, ValidSectionLink, String, Unit> provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideSectionNavigator());
  }
}
