/*
 * Returns the Magazine-list supplier from AppModule.provideSectionMagazinesProvider, throwing
 * NullPointerException rather than ever returning null.
 */
package app.di;

import com.flipboard.data.models.Magazine;

import java.util.List;

import kotlin.jvm.functions.Function0;

import dagger.internal.Preconditions;

public final class SectionMagazinesProvider {
  public static Function0<List<Magazine>> provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideSectionMagazinesProvider());
  }
}
