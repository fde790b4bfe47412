package flipboard.activities;

import android.content.Context;

import f.b_2;

import jl.c_2;

public abstract class AccountLoginActivityBase extends FlipboardActivity {
  private boolean injected = false;

  /**
   * Registered in the constructor so injection runs as soon as a context is available.
   */
  AccountLoginActivityBase() {
    registerContextListener();
  }
  // Injects dependencies once a context becomes available.
  private void registerContextListener() {
    addOnContextAvailableListener(new b_2() {
      @Override
      public void a(Context context) {
        inject();
      }
    });
  }

  @Override
  protected void inject() {
    // The flag limits injection to one run, even if the listener fires again or inject is called
    // directly.
    if (!injected) {
      injected = true;
      ((AccountLoginActivityInjector) ((c_2) jl.e_2.a(this)).y()).inject((AccountLoginActivity) jl.e_2.a(this));
    }
  }
}
