package app.injection;

import com.flipboard.customFeed.WebdomainRepository;
import com.flipboard.networking.flap.FlapService;

import java.util.Set;

import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.internal.GeneratedComponent;
import flipboard.boxer.BoxerApplication;
import magazines.MagazineRepository;

/**
 * The application's dependency component (made by {@link DaggerAppComponent}): the app-wide
 * services it hands out, the start's injection and the builder of each screen's retained component.
 */
public abstract class AppComponent implements GeneratedComponent, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint {
    public abstract MagazineRepository cacheProvider();

    public abstract FlapService flapService();

    /** Fragments that opt out of the fragment context fix; none here. */
    public abstract Set<Boolean> getDisableFragmentGetContextFix();

    public abstract WebdomainRepository customFeedComponent();

    public abstract void injectApplication(BoxerApplication application);
}
