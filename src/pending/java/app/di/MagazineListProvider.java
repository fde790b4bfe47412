package app.di;

import com.flipboard.data.models.Magazine;

import java.util.List;

import functions.Function0;

import inject.Factory;
import inject.Preconditions;

public final class MagazineListProvider implements Factory {
  /**
   * Throws if the module returns null, so injected dependents never see null.
   */
  public static Function0<List<Magazine>> provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.contributorMagazines());
  }
}
