/*
 * Declares one members-injection method per fragment class, each taking that exact type, and
 * exposes the entry point for the fragment's default view-model factory. Unlike the activity
 * component, it has no dispatching inject overloads, so a caller must pick the method that matches
 * the fragment it holds.
 */
package app.injection;

import activitypub.InstanceSelectorFragment;
import connection.ConnectionFragment;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.internal.GeneratedComponent;
import flipboard.gui.MagazineInfoDialog;
import fragments.FlipboardFragment;
import settings.MagazineSubscriptionFragment;
import settings.PushNotificationsFragment;

/** A fragment's component: what it injects into the fragment and the fragment's view-model factory. */
public abstract class FragmentComponent implements dagger.hilt.android.components.FragmentComponent, GeneratedComponent,
        DefaultViewModelFactories.FragmentEntryPoint {
    public abstract void injectMagazineSubscriptionFragment(MagazineSubscriptionFragment fragment);

    public abstract void injectMagazineInfoDialog(MagazineInfoDialog fragment);

    public abstract void injectInstanceSelectorFragment(InstanceSelectorFragment fragment);

    public abstract void injectFlipboardFragment(FlipboardFragment fragment);

    public abstract void injectPushNotificationsFragment(PushNotificationsFragment fragment);

    public abstract void injectConnectionFragment(ConnectionFragment fragment);
}
