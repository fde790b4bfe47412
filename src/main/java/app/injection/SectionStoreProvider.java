package app.injection;

import branch.BranchProvider;
import dagger.internal.Preconditions;
import flipboard.service.FlipboardManager;

/** The app's Branch provider: the hub's when one is set, else the session the module makes. */
public final class SectionStoreProvider {
    public static BranchProvider provide(SessionProvider module) {
        BranchProvider hubProvider = FlipboardManager.getInstance().getBranchProvider();
        return Preconditions.checkNotNullFromProvides(hubProvider != null ? hubProvider : module.createSession());
    }
}
