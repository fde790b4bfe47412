/*
 * Activity base that owns the activity-scoped component manager and injects the activity from it.
 * The constructor registers a listener that calls inject when the context becomes available, which
 * happens inside super.onCreate, so injection precedes initViewModelComponent; inject casts the
 * generated component to ActivityInjector and runs at most once per instance. onCreate then binds
 * the saved-state holder for view models, onDestroy clears it, and the default view-model factory
 * is wrapped so the component can supply view models.
 */
package flipboard.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

public abstract class HiltActivityBase extends AppCompatActivity implements GeneratedComponentManager<Object> {
    private SavedStateHandleHolder viewModelComponent;
    /**
     * volatile so the double-checked read in getComponentManager sees a fully constructed manager.
     */
    private volatile ActivityComponentManager componentManager;
    private final Object componentLock = new Object();
    private boolean injected = false;

    HiltActivityBase() {
        registerContextListener();
    }

    // Injects dependencies once a context becomes available.
    private void registerContextListener() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                HiltActivityBase.this.inject();
            }
        });
    }
    private void initViewModelComponent() {
        // Set up only when the application implements GeneratedComponentManager; otherwise viewModelComponent stays
        // null and onDestroy skips it.
        if (!(this.getApplication() instanceof GeneratedComponentManager)) {
            return;
        }

        viewModelComponent = getComponentManager().getSavedStateHandleHolder();
        if (viewModelComponent.isInvalid()) {
            viewModelComponent.setExtras(getDefaultViewModelCreationExtras());
        }
    }

    // Lazily created with double-checked locking.
    public final ActivityComponentManager getComponentManager() {
        if (componentManager == null) {
            synchronized (componentLock) {
                if (componentManager == null) {
                    componentManager = createComponentManager();
                }
            }
        }
        return componentManager;
    }

    /**
     * Overridable hook; the lock in getComponentManager makes it run at most once per activity.
     */
    protected ActivityComponentManager createComponentManager() {
        return new ActivityComponentManager(this);
    }

    protected void inject() {
        // The flag turns repeat calls into no-ops, so the component injects this instance only
        // once.
        if (!injected) {
            injected = true;
            ((ActivityInjector) generatedComponent()).inject((FlipboardActivity) UnsafeCasts.unsafeCast(this));
        }
    }
    @Override

    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Wraps the standard factory so view models can come from the component, with the super
        // factory still passed in as the delegate.
        return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViewModelComponent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stays null when the application isn't a GeneratedComponentManager, because
        // initViewModelComponent returned early.
        if (viewModelComponent != null) {
            viewModelComponent.clear();
        }
    }
    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }
}
