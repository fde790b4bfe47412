package flipboard.activities;

/**
 * Injects a AccountLoginActivity; AccountLoginActivityBase calls it at most once.
 */
public interface AccountLoginActivityInjector {
  void inject(AccountLoginActivity activity);
}
