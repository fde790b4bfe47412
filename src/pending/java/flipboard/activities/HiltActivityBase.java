package flipboard.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import f.b_2;

import jl.c_2;

abstract class HiltActivityBase extends AppCompatActivity implements c_2 {
    private gl.g_2 viewModelComponent;
    private volatile gl.a_2 componentManager;
    private final Object componentLock = new Object();
    private boolean injected = false;

    HiltActivityBase() {
        registerContextListener();
    }

    // Injects dependencies once a context becomes available.
    private void registerContextListener() {
        addOnContextAvailableListener(new b_2() {
            @Override
            public void a(Context context) {
                HiltActivityBase.this.inject();
            }
        });
    }
    private void initViewModelComponent() {
        // Set up only when the application implements jl.b_2; otherwise viewModelComponent stays
        // null and onDestroy skips it.
        if (!(this.getApplication() instanceof jl.b_2)) {
            return;
        }

        viewModelComponent = getComponentManager().b();
        if (viewModelComponent.b()) {
            viewModelComponent.c(getDefaultViewModelCreationExtras());
        }
    }

    // Lazily created with double-checked locking.
    public final gl.a_2 getComponentManager() {
        // The volatile read skips locking once the manager exists; the second check under the lock
        // stops two threads from each creating one.
        if (componentManager == null) {
            synchronized (componentLock) {
                if (componentManager == null) {
                    componentManager = createComponentManager();
                }
            }
        }
        return componentManager;
    }

    protected gl.a_2 createComponentManager() {
        return new gl.a_2(this);
    }

    /**
     * The flag limits injection to one run, even if the context listener fires again.
     */
    protected void inject() {
        if (!injected) {
            injected = true;
            ((ActivityInjector) y()).inject((FlipboardActivity) jl.e_2.a(this));
        }
    }
    @Override

    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return fl.a_2.a(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the default creation extras are available.
        initViewModelComponent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when setup was skipped in onCreate.
        if (viewModelComponent != null) {
            viewModelComponent.a();
        }
    }
    @Override
    public final Object y() {
        return getComponentManager().y();
    }
}
