package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

public abstract class FirstLaunchCoverActivityBase extends FlipboardActivity {
  private boolean injected = false;

  /**
   * Registered in the constructor so injection runs as soon as a context is available.
   */
  FirstLaunchCoverActivityBase() {
    registerContextListener();
  }
  // Injects dependencies once a context becomes available.
  private void registerContextListener() {
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        inject();
      }
    });
  }

  @Override
  protected void inject() {
    // A screen under a bare Application (as some tests start it) has no component to inject from.
    if (!(getApplication() instanceof GeneratedComponentManager)) return;
    // The flag limits injection to one run.
    if (!injected) {
      injected = true;
      ((FirstLaunchCoverActivityInjector) ((GeneratedComponentManager<?>) UnsafeCasts.unsafeCast(this)).generatedComponent()).inject((FirstLaunchCoverActivity) UnsafeCasts.unsafeCast(this));
    }
  }
}
