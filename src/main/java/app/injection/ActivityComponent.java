/*
 * Per-screen dependency component whose concrete inject overloads each forward one activity class
 * to a matching abstract method that the component's concrete subclass implements. Java picks an
 * overload from the argument's declared type at compile time, so which method runs depends on how
 * the caller holds the activity, not on its runtime class. The class also exposes the Hilt entry
 * points for the activity's default view-model factory and for building its fragments' components.
 */
package app.injection;

import com.flipboard.composeBridge.ComposeBridgeActivity;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponent;
import java.util.Set;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.AccountLoginActivityInjector;
import flipboard.activities.ActivityInjector;
import flipboard.activities.DetailActivity;
import flipboard.activities.DetailActivityInjector;
import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardLocalTvActivity;
import flipboard.activities.FlipboardLocalTvActivityInjector;
import flipboard.activities.FirstLaunchCoverActivityInjector;
import flipboard.activities.RecommendedFollowActivity;
import flipboard.activities.RecommendedFollowActivityInjector;
import flipboard.activities.SectionActivity;
import flipboard.activities.SectionActivityInjector;
import flipboard.activities.TopicPickerActivity;
import flipboard.jira.ReportIssueActivity;

/** A screen's component: what it injects into the activity, its view-model factory and its fragments' component builder. */
public abstract class ActivityComponent implements dagger.hilt.android.components.ActivityComponent, GeneratedComponent,
        DefaultViewModelFactories.ActivityEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ActivityInjector,
        AccountLoginActivityInjector, FirstLaunchCoverActivityInjector, RecommendedFollowActivityInjector, SectionActivityInjector,
        FlipboardLocalTvActivityInjector, DetailActivityInjector {
    /** The binary class names of the view models the component makes. */
    public abstract Set<String> injectableActivityClasses();

    /** What {@code HiltActivityBase} asks for each screen once it has a context. */
    @Override
    public void inject(FlipboardActivity activity) {
        // A screen held as a FlipboardActivity arrives here even when it is a SectionActivity or a
        // DetailActivity, and then gets only injectUnused.
        injectUnused(activity);
    }

    /** What each screen's generated base ({@code SectionActivityBase}, ...) asks for its screen. */
    @Override
    public void inject(AccountLoginActivity activity) {
        injectAccountLogin(activity);
    }

    /**
     * Each override below pairs one screen class with its own abstract method, so a new screen
     * needs an injector interface, an override and an abstract method.
     */
    @Override
    public void inject(FirstLaunchCoverActivity activity) {
        injectFirstLaunch(activity);
    }

    @Override
    public void inject(RecommendedFollowActivity activity) {
        injectRecommendedFollow(activity);
    }

    @Override
    public void inject(SectionActivity activity) {
        injectSection(activity);
    }

    @Override
    public void inject(FlipboardLocalTvActivity activity) {
        injectLocalTv(activity);
    }

    @Override
    public void inject(DetailActivity activity) {
        injectDetailActivity(activity);
    }

    /**
     * These are members-injection methods: the concrete component fills the fields that each
     * screen class marks for injection.
     */
    public abstract void injectAccountLogin(AccountLoginActivity activity);

    public abstract void injectFirstLaunch(FirstLaunchCoverActivity activity);

    public abstract void injectRecommendedFollow(RecommendedFollowActivity activity);

    public abstract void injectSection(SectionActivity activity);

    public abstract void injectLocalTv(FlipboardLocalTvActivity activity);

    public abstract void injectUnused(FlipboardActivity activity);

    public abstract void injectDetailActivity(DetailActivity activity);

    /**
     * No inject overload here routes to these three, so callers must invoke them by name on the
     * component.
     */
    public abstract void injectTopicPicker(TopicPickerActivity activity);

    public abstract void injectReportIssueActivity(ReportIssueActivity activity);

    public abstract void injectComposeBridgeActivity(ComposeBridgeActivity activity);
}
