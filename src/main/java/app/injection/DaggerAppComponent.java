/*
 * Builds the app's object graph by hand in the layered form that Hilt expects. A builder makes one
 * application component, which hands out activity-retained components, and those make activity,
 * fragment and view-model components. Application-wide objects come from a switch provider keyed
 * by small integer ids, and most of them are cached for the life of the component through
 * DoubleCheck. View models come from a second switch that builds a new instance on every get() and
 * reaches the shared stores through the application component's fields. Child components and
 * builders keep only references to their parents, so every layer reads the same application
 * bindings.
 */
package app.injection;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import activitypub.ActivityPubInstanceSelectorViewModelClassNameProvider;
import activitypub.PixelfedRepository;
import mastodon.MastodonRepository;
import activitypub.InstanceSelectorFragment;

import app.customfeed.ui.BoardRepository;
import app.customfeed.ui.CustomFeedTuningViewModelClassNameProvider;
import app.customfeed.ui.CustomFeedViewModelClassNameProvider;
import app.customfeed.ui.SourcesRepository;
import app.di.BooleanProvider;
import app.di.BooleanStringProvider;
import app.di.ContextActionProvider;
import app.di.ContextDrawableProvider;
import app.di.ContextStringProvider;
import app.di.ContextStringsProvider;
import app.di.CreateFlipDependencyProvider;
import app.di.CustomFeedProvider;
import app.di.FlapModelProvider;
import app.di.FlapProvider;
import app.di.FlapSectionProvider;
import app.di.FlapServiceProvider;
import app.di.FlipDependencyProvider;
import app.di.MagazineListProvider;
import app.di.SectionMagazinesProvider;
import app.di.MagazinePickerDependencyProvider;
import app.di.PreferencesProvider;
import app.di.SectionLinkProvider;
import app.di.ServiceLinkProvider;
import app.di.ServiceListProvider;
import app.di.ServiceProvider;
import app.di.NetworkInterceptorProvider;
import app.di.StringListProvider;
import app.di.StringMapProvider;
import app.di.StringPairProvider;
import app.di.StringProvider;
import app.di.UserEmailProvider;
import app.di.StringTripleProvider;
import app.di.UsageEventProvider;
import app.di.ValueProvider;

import com.flipboard.commentary.CommentaryViewModel;
import com.flipboard.commentary.FlipsCommentaryViewModel;
import com.flipboard.commentary.LikesCommentaryViewModel;
import com.flipboard.composeBridge.ComposeBridgeActivity;
import com.flipboard.composeBridge.ComposeBridgeActivityInjector;
import com.flipboard.customFeed.CustomFeedTuningViewModel;
import com.flipboard.customFeed.CustomFeedViewModel;
import com.flipboard.customFeed.WebdomainRepository;
import com.flipboard.external.ActivityPubInstanceSelectorViewModel;
import com.flipboard.flip.CreateFlipViewModel;
import com.flipboard.flip.MagazinePickerViewModel;
import com.flipboard.mentions.MentionsViewModel;
import com.flipboard.networking.flap.FlapService;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import comments.CommentaryViewModelClassNameProvider;
import comments.FlipsCommentaryViewModelClassNameProvider;
import comments.LikesCommentaryViewModelClassNameProvider;

import connection.ConnectionFragment;
import connection.ConnectionFragmentInjector;

import gallenex.GalleNexViewModelClassNameProvider;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import flap.FlapModule;
import flap.PrimaryInterceptorProvider;

import flip.CreateFlipViewModelClassNameProvider;
import flip.MagazinePickerViewModelClassNameProvider;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.AccountLoginViewModelClassNameProvider;
import flipboard.activities.AccountLoginViewModelFactory;
import flipboard.activities.DetailActivity;
import flipboard.activities.DetailActivityViewModelInjector;
import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.activities.FirstLaunchCoverActivityViewModelInjector;
import flipboard.activities.FirstLaunchCoverViewModel;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardLocalTvActivity;
import flipboard.activities.RecommendedFollowActivity;
import flipboard.activities.RecommendedFollowViewModel;
import flipboard.activities.SectionActivity;
import flipboard.activities.SectionFeedViewModel;
import flipboard.activities.SectionFeedViewModelClassNameProvider;
import flipboard.activities.TopicPickerActivity;
import flipboard.activities.TopicPickerViewModelClassNameProvider;
import flipboard.activities.TopicPickerViewModelFactory;
import flipboard.activities.RecommendedFollowViewModelClassNameProvider;
import flipboard.activities.FirstLaunchCoverViewModelClassNameProvider;
import flipboard.boxer.BoxerApplication;
import flipboard.galleNex.GalleNexViewModel;
import flipboard.gui.MagazineInfoDialog;
import flipboard.gui.MagazineInfoViewModel;
import flipboard.gui.MagazineInfoViewModelClassNameProvider;
import flipboard.io.RequestLogger;
import flipboard.jira.ReportIssueActivity;
import flipboard.jira.ReportIssueActivityInjector;
import flipboard.service.FlipboardManager;

import fragments.FlipboardFragment;
import fragments.FlipboardFragmentInjector;

import http.ConverterFactoryProvider;
import http.HttpComponentProvider;
import http.InterceptorListProvider;
import http.InterceptorProvider;
import http.OkHttpClientProvider;

import flap.FlapStore;

import magazines.MagazineModule;
import magazines.MagazineRepository;
import magazines.MagazineRepositoryProvider;

import mentions.MentionsRepository;
import mentions.MentionsRepositoryFactory;
import mentions.MentionsViewModelClassNameProvider;

import appconfig.Config;
import network.ImageLoader;
import network.ImageLoaderProvider;
import network.LikeStore;
import network.LikeStoreProvider;
import network.MentionStore;
import network.MentionStoreProvider;
import network.ProfileStore;
import network.ProfileStoreProvider;
import appconfig.DeviceInfo;
import network.TagStore;
import network.TagStoreProvider;

import prefs.AppPreferencesProvider;
import prefs.CachePreferencesProvider;
import prefs.SettingsPreferencesProvider;

import an.MagazineApiRepository;

import retrofit2.Converter;

import branch.BranchProvider;

import settings.MagazineSubscriptionFragment;
import settings.MagazineSubscriptionFragmentInjector;
import settings.PushNotificationsFragment;
import settings.PushNotificationsFragmentInjector;

import topic.TopicStore;
import topic.TopicStoreProvider;

import user.UserDatabaseProvider;
import flipboard.service.SocialService;
import user.UserSessionProvider;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import com.google.common.collect.Maps;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only the static entry point and the nested component and builder types. It has no instance
 * state of its own.
 */
public final class DaggerAppComponent {
    /**
     * Each call returns a fresh Builder, so two builders can yield two application components with
     * separate cached bindings. Anything reached through FlipboardManager.getInstance() is still
     * shared between them, because flapService() and case 21 read that static instance rather than
     * a field.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects the modules for one AppComponentImpl. Only the application context module has a
     * setter. The other three fields are never set from outside, so build() always fills them with
     * newly constructed default instances.
     */
    public static final class Builder {
        private SessionProvider sessionProvider;
        private FlapModule flapModule;
        private MagazineModule magazineModule;
        private ApplicationContextModule applicationContextModule;

        private Builder() {
        }

        /**
         * Preconditions.checkNotNull throws NullPointerException at once for a null module, so the
         * mistake surfaces at the setter rather than deep inside a binding. A second call replaces
         * the module kept from the first.
         */
        public Builder appModule(ApplicationContextModule module) {
            this.applicationContextModule = Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * Throws IllegalStateException through checkBuilderRequirement when appModule was never
         * set. The null checks let build() run more than once on one builder. Each run returns a
         * new component, but from the second run on, the three defaulted modules from the first
         * run are reused rather than rebuilt.
         */
        public AppComponent build() {
            Preconditions.checkBuilderRequirement(this.applicationContextModule, ApplicationContextModule.class);
            if (this.sessionProvider == null) {
                this.sessionProvider = new SessionProvider();
            }
            if (this.flapModule == null) {
                this.flapModule = new FlapModule();
            }
            if (this.magazineModule == null) {
                this.magazineModule = new MagazineModule();
            }
            return new AppComponentImpl(this.applicationContextModule, this.sessionProvider, this.flapModule, this.magazineModule);
        }
    }

    /**
     * Holds the single application-level graph. The Provider fields are assigned only in
     * initProviders, so every child component that keeps a reference to this object reads the same
     * providers and therefore the same cached instances.
     */
    private static final class AppComponentImpl extends AppComponent {
        private final ApplicationContextModule appModule;
        private final SessionProvider sessionProvider;
        private final MagazineModule magazineModule;
        /**
         * This is the same object as this. retainedComponentBuilder hands it to each new
         * ScreenComponentBuilder, and the child builders and components pass it down unchanged.
         */
        private final AppComponentImpl self = this;
        private final FlapModule flapModule;
        /**
         * Every Provider field from here down is filled in initProviders. For a
         * DoubleCheck-wrapped field, the first get() builds the value and later calls return that
         * same object. userDatabase and sessionStore are left bare, so they build a new value on
         * every get().
         */
        private Provider<RequestLogger> requestLogger;
        private Provider<List<Interceptor>> interceptors;
        private Provider<BranchProvider> branchProvider;
        private Provider<SharedPreferences> appPrefs;
        private Provider<SocialService> userDatabase;
        private Provider<FlipboardManager> flipboardManager;
        private Provider<MagazineRepository> magazineRepository;
        private Provider<OkHttpClient> okHttpClient;
        private Provider<SharedPreferences> settingsPrefs;
        private Provider<Config> config;
        private Provider<Interceptor> networkInterceptor;
        private Provider<DeviceInfo> deviceInfo;
        private Provider<SharedPreferences> cachePrefs;
        private Provider<ImageLoader> imageLoader;
        private Provider<TagStore> tagStore;
        private Provider<LikeStore> likeStore;
        private Provider<MentionStore> mentionStore;
        private Provider<SocialService> sessionStore;
        private Provider<ProfileStore> profileStore;
        private Provider<TopicStore> topicStore;
        private Provider<MagazineApiRepository> magazineApiRepository;
        private Provider<MentionsRepository> mentionsRepository;

        /**
         * Each module goes to the field of its type. ProviderSwitch and the build methods read
         * these fields, not the parameters.
         */
        private AppComponentImpl(ApplicationContextModule appModule, SessionProvider sessionProvider, FlapModule flapModule, MagazineModule magazineModule) {
            this.appModule = appModule;
            this.sessionProvider = sessionProvider;
            this.magazineModule = magazineModule;
            this.flapModule = flapModule;
            // Runs after all four module fields are set. The switches it creates read appModule,
            // sessionProvider and magazineModule through this component whenever their get() runs,
            // so these fields must already hold their modules by the time any provider can be
            // handed out.
            this.initProviders(appModule, sessionProvider, flapModule, magazineModule);
        }

        /**
         * The six static provide helpers only forward to the instance build methods below, and
         * none of them caches. For example, two calls to provideBoardRepository give two
         * BoardRepository objects, each wrapped around the FlapService returned at that call.
         */
        private static BoardRepository provideBoardRepository(AppComponentImpl appComponent) {
            return appComponent.buildBoardRepository();
        }

        private static FlapStore provideFlapStore(AppComponentImpl appComponent) {
            return appComponent.buildFlapStore();
        }

        /**
         * Returns the raw Function0 and Function2 types. The view model cases pass these results
         * straight into constructors, where the unchecked conversion to the typed parameters takes
         * place.
         */
        private static Function0 provideStringProvider(AppComponentImpl appComponent) {
            return appComponent.buildStringProvider();
        }

        private static Function2 provideDrawableProvider(AppComponentImpl appComponent) {
            return appComponent.buildDrawableProvider();
        }

        private static MagazineRepository provideMagazineRepository(AppComponentImpl appComponent) {
            return appComponent.buildMagazineRepository();
        }

        private static SourcesRepository provideSourcesRepository(AppComponentImpl appComponent) {
            return appComponent.buildSourcesRepository();
        }

        /**
         * Calls flapService() each time, so the repository wraps whichever service
         * FlipboardManager's API client returns at that moment, not one captured when the
         * component was built.
         */
        private BoardRepository buildBoardRepository() {
            return FlapProvider.provide(this.flapService());
        }

        /**
         * The assignment order here does not have to follow the dependency graph. A ProviderSwitch
         * keeps only the component and an id, and it reads the other fields when get() runs, which
         * is after this method has assigned all 22 of them (ids 0 to 22 but 20). The id selects the case
         * in ProviderSwitch.get, not the field. For example, flipboardManager is id 0 even though it is
         * assigned sixth. A new binding needs a field, a line here and a case with an unused id.
         */
        private void initProviders(ApplicationContextModule appModule, SessionProvider sessionProvider, FlapModule flapModule, MagazineModule magazineModule) {
            // DoubleCheck.provider makes each binding lazy and once-only. Nothing is built in this
            // method. The first get() on a wrapped field runs the switch case and stores the
            // result, and later callers receive that stored object.
            this.requestLogger = DoubleCheck.provider(new ProviderSwitch<>(this, 1));
            this.interceptors = DoubleCheck.provider(new ProviderSwitch<>(this, 2));
            this.branchProvider = DoubleCheck.provider(new ProviderSwitch<>(this, 3));
            this.appPrefs = DoubleCheck.provider(new ProviderSwitch<>(this, 5));
            // The user store and session are the hub's signed-in user, asked for anew each time (it changes when one
            // user signs out and another signs in), so they are not kept.
            this.userDatabase = new ProviderSwitch<>(this, 4);
            this.flipboardManager = DoubleCheck.provider(new ProviderSwitch<>(this, 0));
            this.magazineRepository = DoubleCheck.provider(new ProviderSwitch<>(this, 6));
            this.okHttpClient = DoubleCheck.provider(new ProviderSwitch<>(this, 7));
            this.settingsPrefs = DoubleCheck.provider(new ProviderSwitch<>(this, 9));
            // config (id 8) is built from settingsPrefs (id 9). The first config.get() therefore
            // also creates and caches the settings preferences, and likeStore and imageLoader
            // later receive that same object.
            this.config = DoubleCheck.provider(new ProviderSwitch<>(this, 8));
            this.networkInterceptor = DoubleCheck.provider(new ProviderSwitch<>(this, 10));
            this.deviceInfo = DoubleCheck.provider(new ProviderSwitch<>(this, 11));
            // Assignment order here does not fix build order. A first tagStore.get() runs case 12,
            // which asks imageLoader for case 13. Case 13 then asks deviceInfo (11), settingsPrefs
            // (9) and cachePrefs (14), in that argument order, before the tag store itself exists.
            this.cachePrefs = DoubleCheck.provider(new ProviderSwitch<>(this, 14));
            this.imageLoader = DoubleCheck.provider(new ProviderSwitch<>(this, 13));
            this.tagStore = DoubleCheck.provider(new ProviderSwitch<>(this, 12));
            this.likeStore = DoubleCheck.provider(new ProviderSwitch<>(this, 16));
            this.mentionStore = DoubleCheck.provider(new ProviderSwitch<>(this, 15));
            // sessionStore is a bare switch, like userDatabase. One sessionStore.get() runs case
            // 17, which calls userDatabase.get() and so runs case 4 again. The result is a new
            // user store and a new session, while the app preferences they read stay cached.
            this.sessionStore = new ProviderSwitch<>(this, 17);
            this.profileStore = DoubleCheck.provider(new ProviderSwitch<>(this, 18));
            this.topicStore = DoubleCheck.provider(new ProviderSwitch<>(this, 19));
            // Ids jump from 19 to 21, so no field holds a switch with id 20. magazineApiRepository
            // and mentionsRepository are both cached, so every view model and fragment that reads
            // them shares one instance.
            this.magazineApiRepository = DoubleCheck.provider(new ProviderSwitch<>(this, 21));
            this.mentionsRepository = DoubleCheck.provider(new ProviderSwitch<>(this, 22));
        }

        /**
         * The flipboardManager binding is case 0, the hub made from the app context, so this
         * injection is where the hub is first made. HttpComponentProvider.provide() is called
         * again on every injection.
         */
        private BoxerApplication injectApplicationFields(BoxerApplication instance) {
            // flipboardManager.get() runs first, so the hub from case 0 exists, and is cached,
            // before HttpComponentProvider is asked for its component. Later activity and fragment
            // injections then receive this same hub.
            BoxerApplicationInjector.injectFlipboardManager(instance, this.flipboardManager.get());
            BoxerApplicationInjector.injectHttpComponent(instance, HttpComponentProvider.provide());
            return instance;
        }

        /**
         * Follows the same pattern as buildBoardRepository. Each call yields a new FlapStore
         * around the current flapService(), with nothing cached.
         */
        private FlapStore buildFlapStore() {
            return FlapServiceProvider.provide(this.flapService());
        }

        /**
         * The string and drawable providers are rebuilt on each call from the context that
         * ApplicationContextModule_ProvideContextFactory.provideContext obtains from appModule.
         */
        private Function0<String> buildStringProvider() {
            return ContextStringProvider.provide(ApplicationContextModule_ProvideContextFactory.provideContext(this.appModule));
        }

        /**
         * Builds a new drawable provider per call from the application context. GalleNexViewModel
         * receives one of these alongside a string provider built the same way.
         */
        private Function2<String, Integer, Drawable> buildDrawableProvider() {
            return ContextDrawableProvider.provide(ApplicationContextModule_ProvideContextFactory.provideContext(this.appModule));
        }

        /**
         * This is separate from the magazineRepository field. This method goes through
         * FlapModelProvider and is uncached, while the field comes from case 6 through
         * MagazineRepositoryProvider and magazineModule and is cached. The two paths need not
         * return the same object.
         */
        private MagazineRepository buildMagazineRepository() {
            return FlapModelProvider.provide(this.flapService());
        }

        /**
         * Builds a new SourcesRepository from the current flapService() on each call. Only the
         * CustomFeedViewModel case uses it.
         */
        private SourcesRepository buildSourcesRepository() {
            return FlapSectionProvider.provide(this.flapService());
        }

        /**
         * Returns the cached repository from case 6. Every caller shares one instance, and the
         * first call builds it from magazineModule and the service that flapService() returns at
         * that moment.
         */
        @Override
        public MagazineRepository cacheProvider() {
            return this.magazineRepository.get();
        }

        /**
         * The app's own suspend service (its client, the {uid} path replacement and the kotlinx
         * JsonElement converter), built once by FlipboardApiService. It reads neither magazineRepository nor
         * mentionsRepository. Those two call flapService() inside their own get(), so if this
         * method read any of them, it would re-enter that provider while the provider is still
         * being created.
         */
        @Override
        public FlapService flapService() {
            // Reads FlipboardManager.getInstance() on every call rather than the flipboardManager
            // field. Every binding that calls it therefore depends on what that static accessor
            // returns at the time of the call, and not on whether case 0 has run.
            return FlipboardManager.getInstance().getApiClient().getFlapSuspendService();
        }

        /**
         * Contributes no values to this set binding. The returned ImmutableSet is empty and cannot
         * be modified.
         */
        @Override
        public Set<Boolean> getDisableFragmentGetContextFix() {
            return ImmutableSet.of();
        }

        /**
         * No builder is reused between calls. Each new builder shares this component, so every
         * activity-retained scope it creates reads the same application bindings.
         */
        @Override
        public ActivityRetainedComponentBuilder retainedComponentBuilder() {
            return new ScreenComponentBuilder(this.self);
        }

        /**
         * Not cached. Each call returns whatever CustomFeedProvider.provide() yields at that call.
         */
        @Override
        public WebdomainRepository customFeedComponent() {
            return CustomFeedProvider.provide();
        }

        /**
         * Delegates to injectApplicationFields. The instance that method returns is dropped here
         * because the caller already holds it.
         */
        @Override
        public void injectApplication(BoxerApplication instance) {
            this.injectApplicationFields(instance);
        }

        // Creates the application-scoped binding selected by id.
        private static final class ProviderSwitch<T> implements Provider<T> {
            private final AppComponentImpl appComponent;
            private final int id;

            ProviderSwitch(AppComponentImpl appComponent, int id) {
                this.appComponent = appComponent;
                this.id = id;
            }

            @Override
            public T get() {
                // Each case builds one binding and reads the bindings it needs through the
                // component's fields when get() runs, so nothing is constructed ahead of time.
                // Chains cross ids. For example, 4 reads 5. Likewise,
                // 13 reads 11, 9 and 14, and 15 reads 16, which reads 9. An id with no case
                // reaches default and throws AssertionError, but only when get() is called, not
                // when the switch is created.
                return switch (this.id) {
                    // This case produces the value held in flipboardManager. It needs the
                    // context taken from appModule.
                    case 0 -> (T) ServiceListProvider.provide(ApplicationContextModule_ProvideContextFactory.provideContext(this.appComponent.appModule));
                    // Cases 1, 2, 11 and 19 take no arguments and read no other id, so they can be
                    // built at any time without pulling in other bindings. The (T) casts are
                    // unchecked. A case whose result does not match its field's type fails only
                    // where the value is used.
                    case 1 -> (T) ServiceLinkProvider.provide();
                    case 2 -> (T) InterceptorListProvider.provide();
                    // This is the only case that reads sessionProvider. Its result becomes
                    // branchProvider (id 3), the one cached object shared by view model cases 0,
                    // 7, 13, 14 and 15 and by FirstLaunchCoverActivity injection.
                    case 3 -> (T) SectionStoreProvider.provide(this.appComponent.sessionProvider);
                    // The user store reads app prefs (id 5), and the user session (id 17) reads this
                    // binding, so 17 depends on 4, which depends on 5.
                    case 4 -> (T) UserDatabaseProvider.provide(ApplicationContextModule_ProvideContextFactory.provideContext(this.appComponent.appModule), this.appComponent.appPrefs.get(), ValueProvider.provide());
                    case 5 -> (T) AppPreferencesProvider.provide(ApplicationContextModule_ProvideContextFactory.provideContext(this.appComponent.appModule));
                    // Reads flapService() only on the first get(). The DoubleCheck wrapper on
                    // magazineRepository keeps that first repository even if flapService() later
                    // returns a different service.
                    case 6 -> (T) MagazineRepositoryProvider.provide(this.appComponent.magazineModule, this.appComponent.flapService());
                    // Builds the client from the cached interceptor list (id 2). Both values stay
                    // cached, so later okHttpClient.get() calls return the same client.
                    case 7 -> (T) OkHttpClientProvider.provide(this.appComponent.interceptors.get());
                    case 8 -> (T) PreferencesProvider.provide(this.appComponent.settingsPrefs.get());
                    case 9 -> (T) SettingsPreferencesProvider.provide(ApplicationContextModule_ProvideContextFactory.provideContext(this.appComponent.appModule));
                    // This case and case 0 both read requestLogger (id 1).
                    case 10 -> (T) NetworkInterceptorProvider.provide(this.appComponent.requestLogger.get());
                    case 11 -> (T) ServiceProvider.provide();
                    // This is the deepest chain in the switch. The tag store needs imageLoader
                    // (13), whose case in turn needs deviceInfo, settingsPrefs and cachePrefs
                    // before it can run.
                    case 12 -> (T) TagStoreProvider.provide(this.appComponent.imageLoader.get());
                    case 13 -> (T) ImageLoaderProvider.provide(ApplicationContextModule_ProvideContextFactory.provideContext(this.appComponent.appModule), this.appComponent.deviceInfo.get(), this.appComponent.settingsPrefs.get(), this.appComponent.cachePrefs.get());
                    case 14 -> (T) CachePreferencesProvider.provide(ApplicationContextModule_ProvideContextFactory.provideContext(this.appComponent.appModule));
                    case 15 -> (T) MentionStoreProvider.provide(this.appComponent.likeStore.get());
                    // The like store reads the cached settings preferences (id 9). mentionStore
                    // (id 15) then wraps this cached like store, so both stores see the same
                    // preferences object.
                    case 16 -> (T) LikeStoreProvider.provide(this.appComponent.settingsPrefs.get());
                    // userDatabase is not cached, so every run of this case also reruns case 4 and
                    // hands the new session a newly built user store.
                    case 17 -> (T) UserSessionProvider.provide(this.appComponent.userDatabase.get());
                    // Shares deviceInfo (11) with case 13, so the profile store and the image
                    // loader receive the same cached DeviceInfo.
                    case 18 -> (T) ProfileStoreProvider.provide(ApplicationContextModule_ProvideContextFactory.provideContext(this.appComponent.appModule), this.appComponent.deviceInfo.get());
                    case 19 -> (T) TopicStoreProvider.provide();
                    // This is the only binding created directly with a constructor: the magazine
                    // API on the hub's main API client.
                    case 21 -> (T) new MagazineApiRepository(FlipboardManager.getInstance().getApiClient().getFlapNetwork());
                    // Calls createRepository on the shared INSTANCE object with the service that
                    // flapService() returns at the first get(). The DoubleCheck wrapper then keeps
                    // this repository for all later MentionsViewModel instances.
                    case 22 -> (T) MentionsRepositoryFactory.INSTANCE.createRepository(this.appComponent.flapService());
                    // Reached for id 20 or any number outside 0 to 22. AssertionError(Object)
                    // turns the id into its message, so a stray id shows up as just that number.
                    default -> throw new AssertionError(this.id);
                };
            }
        }
    }

    /**
     * One of these exists per activity-retained scope, created by ScreenComponentBuilder.build().
     * It holds the shared application component and a cached lifecycle, and passes the application
     * component and itself down to every activity component it builds.
     */
    private static final class ActivityRetainedComponentImpl extends ActivityRetainedComponent {
        private final AppComponentImpl appComponent;
        private final ActivityRetainedComponentImpl self = this;
        private Provider<ActivityRetainedLifecycle> retainedLifecycleProvider;

        private ActivityRetainedComponentImpl(AppComponentImpl appComponent, SavedStateHandleHolder module) {
            this.appComponent = appComponent;
            this.initialize(module);
        }

        private void initialize(SavedStateHandleHolder module) {
            // The DoubleCheck wrapper makes every getActivityRetainedLifecycle() call within this
            // scope return one lifecycle object. A second retained component gets its own.
            this.retainedLifecycleProvider = DoubleCheck.provider(new ScopedProvider<>(this.appComponent, this.self, 0));
        }

        @Override
        public dagger.hilt.android.internal.builders.ActivityComponentBuilder activityComponentBuilder() {
            return new ActivityComponentBuilder(this.appComponent, this.self);
        }

        @Override
        public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
            return this.retainedLifecycleProvider.get();
        }

        // Provides the retained lifecycle; 0 is the only binding.
        private static final class ScopedProvider<T> implements Provider<T> {
            private final AppComponentImpl appComponent;
            private final ActivityRetainedComponentImpl activityRetainedComponent;
            private final int id;

            ScopedProvider(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent, int id) {
                this.appComponent = appComponent;
                this.activityRetainedComponent = activityRetainedComponent;
                this.id = id;
            }

            @Override
            public T get() {
                // Because the provider is wrapped in DoubleCheck, this check and the factory call
                // run at most once per retained component. An id other than 0 would throw
                // AssertionError on that first get().
                if (this.id == 0) {
                    return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();
                }
                throw new AssertionError(this.id);
            }
        }
    }

    /**
     * A view-model-level component built by ViewModelComponentBuilder.build(), which requires a
     * SavedStateHandle and a ViewModelLifecycle. It holds one uncached switch provider per view
     * model id, from 0 to 15, and exposes them through a map keyed by class name.
     */
    private static final class ViewModelComponentImpl extends ViewModelComponent {
        private final AppComponentImpl appComponent;
        private final ActivityRetainedComponentImpl activityRetainedComponent;
        private final ViewModelComponentImpl self = this;
        private Provider accountLoginProvider;
        private Provider<ActivityPubInstanceSelectorViewModel> activityPubSelectorProvider;
        private Provider<CommentaryViewModel> commentaryProvider;
        private Provider<CreateFlipViewModel> createFlipProvider;
        private Provider<GalleNexViewModel> galleNexProvider;
        private Provider<CustomFeedTuningViewModel> customFeedTuningProvider;
        private Provider<CustomFeedViewModel> customFeedProvider;
        private Provider<FirstLaunchCoverViewModel> firstLaunchCoverProvider;
        private Provider<FlipsCommentaryViewModel> flipsCommentaryProvider;
        private Provider<LikesCommentaryViewModel> likesCommentaryProvider;
        private Provider<MagazineInfoViewModel> magazineInfoProvider;
        private Provider<MagazinePickerViewModel> magazinePickerProvider;
        private Provider<MentionsViewModel> mentionsProvider;
        private Provider<RecommendedFollowViewModel> recommendedFollowProvider;
        private Provider<SectionFeedViewModel> sectionFeedProvider;
        private Provider topicPickerProvider;

        private ViewModelComponentImpl(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent, SavedStateHandle savedStateHandle, ViewModelLifecycle viewModelLifecycle) {
            this.appComponent = appComponent;
            this.activityRetainedComponent = activityRetainedComponent;
            this.initialize(savedStateHandle, viewModelLifecycle);
        }

        private void initialize(SavedStateHandle savedStateHandle, ViewModelLifecycle viewModelLifecycle) {
            // Each id selects a case in ViewModelProvider.get, and each field is read by exactly
            // one put in getHiltViewModelMap. Pairing an id with the wrong field would put the
            // wrong view model under that field's key. For example, id 10 is stored in
            // magazineInfoProvider, and case 10 builds MagazineInfoViewModel.
            this.accountLoginProvider = new ViewModelProvider<>(this.appComponent, this.activityRetainedComponent, this.self, 0);
            this.activityPubSelectorProvider = new ViewModelProvider<>(this.appComponent, this.activityRetainedComponent, this.self, 1);
            this.commentaryProvider = new ViewModelProvider<>(this.appComponent, this.activityRetainedComponent, this.self, 2);
            this.createFlipProvider = new ViewModelProvider<>(this.appComponent, this.activityRetainedComponent, this.self, 3);
            this.galleNexProvider = new ViewModelProvider<>(this.appComponent, this.activityRetainedComponent, this.self, 4);
            this.customFeedTuningProvider = new ViewModelProvider<>(this.appComponent, this.activityRetainedComponent, this.self, 5);
            this.customFeedProvider = new ViewModelProvider<>(this.appComponent, this.activityRetainedComponent, this.self, 6);
            this.firstLaunchCoverProvider = new ViewModelProvider<>(this.appComponent, this.activityRetainedComponent, this.self, 7);
            this.flipsCommentaryProvider = new ViewModelProvider<>(this.appComponent, this.activityRetainedComponent, this.self, 8);
            this.likesCommentaryProvider = new ViewModelProvider<>(this.appComponent, this.activityRetainedComponent, this.self, 9);
            this.magazineInfoProvider = new ViewModelProvider<>(this.appComponent, this.activityRetainedComponent, this.self, 10);
            this.magazinePickerProvider = new ViewModelProvider<>(this.appComponent, this.activityRetainedComponent, this.self, 11);
            this.mentionsProvider = new ViewModelProvider<>(this.appComponent, this.activityRetainedComponent, this.self, 12);
            this.recommendedFollowProvider = new ViewModelProvider<>(this.appComponent, this.activityRetainedComponent, this.self, 13);
            this.sectionFeedProvider = new ViewModelProvider<>(this.appComponent, this.activityRetainedComponent, this.self, 14);
            this.topicPickerProvider = new ViewModelProvider<>(this.appComponent, this.activityRetainedComponent, this.self, 15);
        }

        // Keys are the binary class names of the view models.
        @Override
        public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
            // Each key must equal the binary class name of its view model, with $ marking a nested
            // class, as in AccountLoginActivity$AccountLoginViewModel. A renamed or moved class no
            // longer matches its key. The 16 puts match builderWithExpectedSize(16) and view model
            // ids 0 to 15. Guava's build() throws IllegalArgumentException if two puts use the
            // same key. The raw Provider casts let the typed provider fields be stored as map
            // values. accountLoginProvider and topicPickerProvider are declared raw, so they need no
            // cast.
            return LazyClassKeyMap.of(ImmutableMap.<String, javax.inject.Provider<ViewModel>>builderWithExpectedSize(16)
                    .put("flipboard.activities.AccountLoginActivity$AccountLoginViewModel", this.accountLoginProvider)
                    .put("com.flipboard.external.ActivityPubInstanceSelectorViewModel", (Provider) this.activityPubSelectorProvider)
                    .put("com.flipboard.commentary.CommentaryViewModel", (Provider) this.commentaryProvider)
                    .put("com.flipboard.flip.CreateFlipViewModel", (Provider) this.createFlipProvider)
                    .put("flipboard.galleNex.GalleNexViewModel", (Provider) this.galleNexProvider)
                    .put("com.flipboard.customFeed.CustomFeedTuningViewModel", (Provider) this.customFeedTuningProvider)
                    .put("com.flipboard.customFeed.CustomFeedViewModel", (Provider) this.customFeedProvider)
                    .put("flipboard.activities.FirstLaunchCoverViewModel", (Provider) this.firstLaunchCoverProvider)
                    .put("com.flipboard.commentary.FlipsCommentaryViewModel", (Provider) this.flipsCommentaryProvider)
                    .put("com.flipboard.commentary.LikesCommentaryViewModel", (Provider) this.likesCommentaryProvider)
                    .put("flipboard.gui.MagazineInfoViewModel", (Provider) this.magazineInfoProvider)
                    .put("com.flipboard.flip.MagazinePickerViewModel", (Provider) this.magazinePickerProvider)
                    .put("com.flipboard.mentions.MentionsViewModel", (Provider) this.mentionsProvider)
                    .put("flipboard.activities.RecommendedFollowViewModel", (Provider) this.recommendedFollowProvider)
                    .put("flipboard.activities.SectionFeedViewModel", (Provider) this.sectionFeedProvider)
                    .put("flipboard.activities.TopicPickerActivity$TopicPickerViewModel", this.topicPickerProvider)
                    .build());
        }

        /**
         * Contributes no entries. No view model here is created through the assisted map, and the
         * empty ImmutableMap cannot be modified.
         */
        @Override
        public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
            return ImmutableMap.of();
        }

        // Creates the view model selected by id.
        private static final class ViewModelProvider<T> implements Provider<T> {
            private final AppComponentImpl appComponent;
            private final ActivityRetainedComponentImpl activityRetainedComponent;
            private final ViewModelComponentImpl self;
            private final int id;

            ViewModelProvider(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent, ViewModelComponentImpl self, int id) {
                this.appComponent = appComponent;
                this.activityRetainedComponent = activityRetainedComponent;
                this.self = self;
                this.id = id;
            }

            @Override
            public T get() {
                // These providers are not wrapped by DoubleCheck.provider, so every get() constructs a new
                // view model. Cases that go through flapService() or the static provide helpers
                // also get a newly built FlapService each time. The stores they take are read
                // through the app component's fields.
                return switch (this.id) {
                    // Id 0 builds the view model stored under the
                    // AccountLoginActivity$AccountLoginViewModel key, using a factory rather than
                    // a constructor. Id 15 does the same for TopicPicker. Both take the
                    // BranchProvider.
                    case 0 -> (T) AccountLoginViewModelFactory.create(this.appComponent.branchProvider.get());
                    // Builds new Mastodon and Pixelfed repositories inside each call, so two
                    // selector view models never share a repository.
                    case 1 ->
                            (T) new ActivityPubInstanceSelectorViewModel(new MastodonRepository(), new PixelfedRepository());
                    // CommentaryViewModel and the flips and likes view models (ids 8 and 9) take
                    // no arguments.
                    case 2 ->
                            (T) new CommentaryViewModel();
                    // Nine arguments are passed in constructor order. Both userDatabase.get() and
                    // sessionStore.get() are uncached. One CreateFlipViewModel therefore triggers
                    // case 4 for the user-store argument and case 4 again through case 17 for the
                    // session, building two separate user stores.
                    case 3 ->
                            (T) new CreateFlipViewModel(this.appComponent.flapService(), CreateFlipDependencyProvider.provide(), AppComponentImpl.provideStringProvider(this.appComponent), StringMapProvider.provide(), this.appComponent.userDatabase.get(), UserEmailProvider.provide(), BooleanProvider.provide(), this.appComponent.sessionStore.get(), FlipDependencyProvider.provide());
                    // Receives a string provider and a drawable provider, each built at this call
                    // from the application context. StringMapProvider.provide() is also called
                    // anew here.
                    case 4 ->
                            (T) new GalleNexViewModel(AppComponentImpl.provideStringProvider(this.appComponent), StringMapProvider.provide(), AppComponentImpl.provideDrawableProvider(this.appComponent));
                    // Gets a new BoardRepository from provideBoardRepository, which wraps the
                    // current flapService().
                    case 5 ->
                            (T) new CustomFeedTuningViewModel(AppComponentImpl.provideBoardRepository(this.appComponent));
                    // Cases 5 and 6 each build their own BoardRepository, so a tuning view model
                    // and a feed view model never share one. This case also builds its own
                    // SourcesRepository and string provider.
                    case 6 ->
                            (T) new CustomFeedViewModel(AppComponentImpl.provideBoardRepository(this.appComponent), AppComponentImpl.provideSourcesRepository(this.appComponent), CustomFeedProvider.provide(), StringMapProvider.provide(), AppComponentImpl.provideStringProvider(this.appComponent));
                    // Receives the cached BranchProvider, the same object that cases 0, 13, 14 and
                    // 15 pass on.
                    case 7 -> (T) new FirstLaunchCoverViewModel(this.appComponent.branchProvider.get());
                    case 8 ->
                            (T) new FlipsCommentaryViewModel();
                    case 9 ->
                            (T) new LikesCommentaryViewModel();
                    // Mixes the directly constructed magazineApiRepository (id 21) with the cached
                    // magazineRepository from case 6. Both are shared with every other reader of
                    // the application component, including the two magazine fragments.
                    case 10 ->
                            (T) new MagazineInfoViewModel(this.appComponent.magazineApiRepository.get(), this.appComponent.magazineRepository.get(), SectionLinkProvider.provide());
                    case 11 ->
                            (T) new MagazinePickerViewModel(SectionMagazinesProvider.provide(), MagazineListProvider.provide(), MagazinePickerDependencyProvider.provide());
                    // mentionsRepository is cached under id 22, so every MentionsViewModel uses
                    // the one repository created on the first request.
                    case 12 ->
                            (T) new MentionsViewModel(this.appComponent.mentionsRepository.get());
                    case 13 ->
                            (T) new RecommendedFollowViewModel(this.appComponent.branchProvider.get());
                    // This is the only view model case that reads flipboardManager. If
                    // injectApplication has not run yet, the first SectionFeedViewModel is what
                    // runs case 0 and builds the hub.
                    case 14 ->
                            (T) new SectionFeedViewModel(this.appComponent.branchProvider.get(), this.appComponent.flipboardManager.get());
                    case 15 -> (T) TopicPickerViewModelFactory.create(this.appComponent.branchProvider.get());
                    // Throws for any id outside 0 to 15. initialize never assigns such an id.
                    default -> throw new AssertionError(this.id);
                };
            }
        }
    }

    /**
     * A per-activity component made by ActivityComponentBuilder. Four of its inject methods fill
     * fields with cached application bindings through the helper methods below. The other six have
     * empty bodies.
     */
    private static final class ActivityComponentImpl extends ActivityComponent {
        private final AppComponentImpl appComponent;
        private final ActivityRetainedComponentImpl activityRetainedComponent;
        private final ActivityComponentImpl self = this;

        private ActivityComponentImpl(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent, Activity activity) {
            this.appComponent = appComponent;
            this.activityRetainedComponent = activityRetainedComponent;
        }

        /**
         * Builds a fresh map and a fresh ViewModelComponentBuilder on every call. Maps.toMap marks
         * each name from injectableActivityClasses with Boolean.TRUE, and that builder later
         * yields a ViewModelComponentImpl sharing this activity's retained component.
         */
        @Override
        public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
            return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(LazyClassKeyMap.of(Maps.toMap(this.injectableActivityClasses(), name -> Boolean.TRUE)), new ViewModelComponentBuilder(this.appComponent, this.activityRetainedComponent));
        }

        /**
         * Like the other helpers, this returns the instance only for chaining. The public inject
         * methods ignore the result. Reading the cached hub here can be what first runs case 0.
         */
        private ComposeBridgeActivity injectComposeBridge(ComposeBridgeActivity instance) {
            ComposeBridgeActivityInjector.injectFlipboardManager(instance, this.appComponent.flipboardManager.get());
            return instance;
        }

        private DetailActivity injectDetail(DetailActivity instance) {
            // Passes the cached topic store (id 19) to the injector. Case 19 takes no arguments,
            // so this needs no other binding.
            DetailActivityViewModelInjector.injectViewModel(instance, this.appComponent.topicStore.get());
            return instance;
        }

        private FirstLaunchCoverActivity injectFirstLaunchCover(FirstLaunchCoverActivity instance) {
            // Passes the same cached BranchProvider that view model ids 0, 7, 13, 14 and 15
            // receive.
            FirstLaunchCoverActivityViewModelInjector.injectViewModel(instance, this.appComponent.branchProvider.get());
            return instance;
        }

        private ReportIssueActivity injectReportIssue(ReportIssueActivity instance) {
            // requestLogger (id 1) is cached, so ReportIssueActivity and ConnectionFragment
            // receive the same logger object.
            ReportIssueActivityInjector.injectNetworkManager(instance, this.appComponent.requestLogger.get());
            return instance;
        }

        /**
         * Like the other empty inject methods in this class, this sets no fields on the activity.
         */
        @Override
        public void injectAccountLogin(AccountLoginActivity activity) {
        }

        @Override
        public void injectFirstLaunch(FirstLaunchCoverActivity activity) {
            this.injectFirstLaunchCover(activity);
        }

        @Override
        public void injectRecommendedFollow(RecommendedFollowActivity activity) {
        }

        @Override
        public void injectSection(SectionActivity activity) {
        }

        @Override
        public void injectLocalTv(FlipboardLocalTvActivity activity) {
        }

        @Override
        public void injectUnused(FlipboardActivity activity) {
        }

        @Override
        public void injectDetailActivity(DetailActivity activity) {
            this.injectDetail(activity);
        }

        @Override
        public void injectTopicPicker(TopicPickerActivity activity) {
        }

        @Override
        public void injectReportIssueActivity(ReportIssueActivity activity) {
            this.injectReportIssue(activity);
        }

        @Override
        public void injectComposeBridgeActivity(ComposeBridgeActivity activity) {
            this.injectComposeBridge(activity);
        }

        /**
         * ImmutableSet.of takes six names and then an array of ten more as its varargs tail, 16 in
         * all, one per view model in getHiltViewModelMap. ImmutableSet keeps a repeated name only
         * once.
         */
        public Set<String> injectableActivityClasses() {
            return ImmutableSet.of(AccountLoginViewModelClassNameProvider.className(), ActivityPubInstanceSelectorViewModelClassNameProvider.className(), CommentaryViewModelClassNameProvider.className(), CreateFlipViewModelClassNameProvider.className(), GalleNexViewModelClassNameProvider.className(), CustomFeedTuningViewModelClassNameProvider.className(),
                    new String[]{CustomFeedViewModelClassNameProvider.className(), FirstLaunchCoverViewModelClassNameProvider.className(), FlipsCommentaryViewModelClassNameProvider.className(), LikesCommentaryViewModelClassNameProvider.className(), MagazineInfoViewModelClassNameProvider.className(), MagazinePickerViewModelClassNameProvider.className(), MentionsViewModelClassNameProvider.className(),
                    RecommendedFollowViewModelClassNameProvider.className(), SectionFeedViewModelClassNameProvider.className(), TopicPickerViewModelClassNameProvider.className()});
        }

        @Override
        public dagger.hilt.android.internal.builders.FragmentComponentBuilder fragmentComponentBuilder() {
            return new FragmentComponentBuilder(this.appComponent, this.activityRetainedComponent, this.self);
        }
    }

    /**
     * A per-fragment component. Four of its inject methods fill fields from cached application
     * bindings, and the two for MagazineInfoDialog and InstanceSelectorFragment have empty bodies.
     */
    private static final class FragmentComponentImpl extends FragmentComponent {
        private final AppComponentImpl appComponent;
        private final ActivityRetainedComponentImpl activityRetainedComponent;
        private final ActivityComponentImpl activityComponent;
        private final FragmentComponentImpl self = this;

        private FragmentComponentImpl(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent, ActivityComponentImpl activityComponent, Fragment fragment) {
            this.appComponent = appComponent;
            this.activityRetainedComponent = activityRetainedComponent;
            this.activityComponent = activityComponent;
        }

        @Override
        public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
            // Fragments reuse the answer of the activity component that created them, so a fragment
            // sees the same view model names as that activity.
            return this.activityComponent.getHiltInternalFactoryFactory();
        }

        private ConnectionFragment injectConnectionFragmentFields(ConnectionFragment instance) {
            // Reads the cached request logger (id 1). This fragment receives the same logger
            // object that ReportIssueActivity gets.
            ConnectionFragmentInjector.injectNetworkManager(instance, this.appComponent.requestLogger.get());
            return instance;
        }

        private FlipboardFragment injectFlipboardFragmentFields(FlipboardFragment instance) {
            // Reads the cached hub. Every FlipboardFragment, every ComposeBridgeActivity and the
            // application receive the same object.
            FlipboardFragmentInjector.injectFlipboardManager(instance, this.appComponent.flipboardManager.get());
            return instance;
        }

        private PushNotificationsFragment injectPushNotificationsFragmentFields(PushNotificationsFragment instance) {
            // PushNotificationsFragment and MagazineSubscriptionFragment receive the same cached
            // repository from case 6 that cacheProvider() returns.
            PushNotificationsFragmentInjector.injectMagazineRepository(instance, this.appComponent.magazineRepository.get());
            return instance;
        }

        private MagazineSubscriptionFragment injectMagazineSubscriptionFragmentFields(MagazineSubscriptionFragment instance) {
            MagazineSubscriptionFragmentInjector.injectMagazineRepository(instance, this.appComponent.magazineRepository.get());
            return instance;
        }

        @Override
        public void injectMagazineSubscriptionFragment(MagazineSubscriptionFragment fragment) {
            this.injectMagazineSubscriptionFragmentFields(fragment);
        }

        @Override
        public void injectMagazineInfoDialog(MagazineInfoDialog fragment) {
        }

        @Override
        public void injectInstanceSelectorFragment(InstanceSelectorFragment fragment) {
        }

        @Override
        public void injectFlipboardFragment(FlipboardFragment fragment) {
            this.injectFlipboardFragmentFields(fragment);
        }

        @Override
        public void injectPushNotificationsFragment(PushNotificationsFragment fragment) {
            this.injectPushNotificationsFragmentFields(fragment);
        }

        @Override
        public void injectConnectionFragment(ConnectionFragment fragment) {
            this.injectConnectionFragmentFields(fragment);
        }
    }

    /**
     * Carries the three parent components into each fragment component. fragment(...) must be
     * called before build(), or build() throws IllegalStateException.
     */
    private static final class FragmentComponentBuilder implements dagger.hilt.android.internal.builders.FragmentComponentBuilder {
        private final AppComponentImpl appComponent;
        private final ActivityRetainedComponentImpl activityRetainedComponent;
        private final ActivityComponentImpl activityComponent;
        private Fragment fragment;

        private FragmentComponentBuilder(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent, ActivityComponentImpl activityComponent) {
            this.appComponent = appComponent;
            this.activityRetainedComponent = activityRetainedComponent;
            this.activityComponent = activityComponent;
        }

        @Override
        public FragmentComponentBuilder fragment(Fragment fragment) {
            // A null fragment throws NullPointerException here, before build() can see it.
            this.fragment = Preconditions.checkNotNull(fragment);
            return this;
        }

        @Override
        public FragmentComponent build() {
            Preconditions.checkBuilderRequirement(this.fragment, Fragment.class);
            // The fragment component keeps the activity component that created it, and it uses that
            // component to answer getHiltInternalFactoryFactory().
            return new FragmentComponentImpl(this.appComponent, this.activityRetainedComponent, this.activityComponent, this.fragment);
        }
    }

    /**
     * Carries the application and retained components into each activity component. activity(...)
     * must be called before build().
     */
    private static final class ActivityComponentBuilder implements dagger.hilt.android.internal.builders.ActivityComponentBuilder {
        private final AppComponentImpl appComponent;
        private final ActivityRetainedComponentImpl activityRetainedComponent;
        private Activity activity;

        private ActivityComponentBuilder(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent) {
            this.appComponent = appComponent;
            this.activityRetainedComponent = activityRetainedComponent;
        }

        @Override
        public ActivityComponentBuilder activity(Activity activity) {
            // A null activity throws NullPointerException here. A second call replaces the
            // activity kept from the first.
            this.activity = Preconditions.checkNotNull(activity);
            return this;
        }

        @Override
        public ActivityComponent build() {
            Preconditions.checkBuilderRequirement(this.activity, Activity.class);
            return new ActivityComponentImpl(this.appComponent, this.activityRetainedComponent, this.activity);
        }
    }

    /**
     * Both savedStateHandle and viewModelLifecycle must be set before build(). The builder goes to
     * ActivityComponentImpl.getHiltInternalFactoryFactory, which is where view model creation
     * obtains it.
     */
    private static final class ViewModelComponentBuilder implements dagger.hilt.android.internal.builders.ViewModelComponentBuilder {
        private final AppComponentImpl appComponent;
        private final ActivityRetainedComponentImpl activityRetainedComponent;
        private SavedStateHandle savedStateHandle;
        private ViewModelLifecycle viewModelLifecycle;

        private ViewModelComponentBuilder(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent) {
            this.appComponent = appComponent;
            this.activityRetainedComponent = activityRetainedComponent;
        }

        @Override
        public ViewModelComponentBuilder savedStateHandle(SavedStateHandle savedStateHandle) {
            // A null handle throws NullPointerException here rather than in build().
            this.savedStateHandle = Preconditions.checkNotNull(savedStateHandle);
            return this;
        }

        @Override
        public ViewModelComponentBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
            this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
            return this;
        }

        @Override
        public ViewModelComponent build() {
            // The checks run in this order, so when both inputs are missing, the exception names
            // SavedStateHandle first.
            Preconditions.checkBuilderRequirement(this.savedStateHandle, SavedStateHandle.class);
            Preconditions.checkBuilderRequirement(this.viewModelLifecycle, ViewModelLifecycle.class);
            return new ViewModelComponentImpl(this.appComponent, this.activityRetainedComponent, this.savedStateHandle, this.viewModelLifecycle);
        }
    }

    /**
     * Returned by retainedComponentBuilder(). It keeps the shared application component and needs
     * a SavedStateHandleHolder before build().
     */
    private static final class ScreenComponentBuilder implements ActivityRetainedComponentBuilder {
        private final AppComponentImpl appComponent;
        private SavedStateHandleHolder savedStateHandleHolder;

        private ScreenComponentBuilder(AppComponentImpl appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public ScreenComponentBuilder savedStateHandleHolder(SavedStateHandleHolder module) {
            // A null holder throws NullPointerException here. Otherwise the holder is kept until
            // build() passes it to the new retained component.
            this.savedStateHandleHolder = Preconditions.checkNotNull(module);
            return this;
        }

        @Override
        public ActivityRetainedComponent build() {
            Preconditions.checkBuilderRequirement(this.savedStateHandleHolder, SavedStateHandleHolder.class);
            // Each build() creates a new ActivityRetainedComponentImpl, with its own
            // retainedLifecycleProvider, on top of the shared app component.
            return new ActivityRetainedComponentImpl(this.appComponent, this.savedStateHandleHolder);
        }
    }
}
