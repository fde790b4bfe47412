/*
 * A fragment that shows one feed item in a FlipmagArticleView. newInstance packs the URLs, the
 * animate flag and the item as JSON into the arguments. onCreateView unpacks them, sets up the
 * article view with any cached OAuth tokens, routes the header buttons through one debounced
 * stream to DetailViewFragment$ClickAction, and returns a LoadingWrapper. Load messages from the
 * article view arrive through notify and drive the loading overlay, the progress indicator,
 * pageLoading and displayStyle. onDestroyView posts a not-visible event, submits a viewed usage
 * event and unbinds; onDestroy releases the article view.
 */
package flipboard.boxer.gui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.flipboard.util.Observer;
import com.jakewharton.rxbinding.view.RxView;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.app.R;
import flipboard.model.AdMetricValues;
import flipboard.boxer.model.Item;
import flipboard.boxer.network.AccessToken;
import flipboard.boxer.network.BoxerUsageManager;
import flipboard.boxer.network.OAuthManager;
import flipboard.boxer.util.FlipboardUtil;
import flipboard.eap.gui.FlipmagArticleView;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.usage.UsageEvent.CommonEventData;
import flipboard.toolbox.usage.UsageEvent.EventAction;
import flipboard.toolbox.usage.UsageEvent.EventCategory;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class DetailViewFragment extends BoxerFragment implements Observer {

    /**
     * Keys into the fragment's argument Bundle; each one is written in newInstance and read in
     * onCreateView.
     */
    private static final String SOURCE_URL_ARGUMENT = "SOURCE_URL_ARGUMENT";
    private static final String ANIMATE_OPEN_ARGUMENT = "ANIMATE_OPEN_ARGUMENT";
    private static final String FLIPMAG_URL_ARGUMENT = "FLIPMAG_URL_ARGUMENT";
    private static final String FLIPMAG_URL_MEDIUM_ARGUMENT = "FLIPMAG_URL_MEDIUM_ARGUMENT";
    private static final String FLIPMAG_URL_LARGE_ARGUMENT = "FLIPMAG_URL_LARGE_ARGUMENT";
    private static final String ITEM_JSON = "ITEM_JSON";

    /**
     * Looked up by hand rather than bound, so unbind leaves it set; onDestroy clears its views and
     * nulls it.
     */
    FlipmagArticleView flipmagView;
    @BindView(R.id.fixed_header)
    View fixedHeader;
    /**
     * Made in onCreateView and used in onDestroyView; after unbind the bound view fields are null.
     */
    private Unbinder unbinder;

    @BindView(R.id.loading)
    View loading;

    @BindView(R.id.loading_header)
    View loadingHeader;

    @BindView(R.id.progress)
    View loadingHeaderProgressIndicator;

    String sourceUrl;
    private String flipmagUrl;
    private String flipmagUrlMedium;
    private String flipmagUrlLarge;
    Item item;
    /**
     * Taken from elapsedRealtime when the view is created, so time_spent is not affected by
     * wall-clock changes.
     */
    private long openedAtMillis;
    AdMetricValues adMetrics;

    /**
     * Set by load messages to "magazine", "embeddedWebview" or "rss". It stays null if none of
     * them arrived, and then the usage event leaves display_style out.
     */
    private String displayStyle;
    /**
     * True from onCreateView until PAGE_LOAD_DONE, RSSPAGE_WEB_READY or FALLBACK_PAGE_WEB_READY;
     * LoadingWrapper reads it for every touch.
     */
    boolean pageLoading;

    private View rootView;

    @Override
    public void notify(Object sender, Object message, Object param) {
        onFlipmagMessage((FlipmagArticleView) sender, (FlipmagArticleView.FlipmagArticleViewMessage) message, param);
    }

    public static DetailViewFragment newInstance(Item item, boolean animateOpen) {
        return newInstance(item, null, animateOpen);
    }

    public static DetailViewFragment newInstance(Item item, String sourceUrl, boolean animateOpen) {
        DetailViewFragment fragment = new DetailViewFragment();
        Bundle args = new Bundle();
        // An explicit sourceUrl wins; otherwise the item's linkURL is used, so the argument is set
        // in both cases.
        if (sourceUrl != null) {
            args.putSerializable(SOURCE_URL_ARGUMENT, sourceUrl);
        } else {
            args.putSerializable(SOURCE_URL_ARGUMENT, item.linkURL);
        }
        // Each alternate URL is stored only when present; a missing key leaves the matching field
        // null in onCreateView.
        if (item.alternateLinkUrls != null) {
            if (item.alternateLinkUrls.flipmag != null) {
                args.putSerializable(FLIPMAG_URL_ARGUMENT, item.alternateLinkUrls.flipmag);
            }
            if (item.alternateLinkUrls.flipmagMedium != null) {
                args.putSerializable(FLIPMAG_URL_MEDIUM_ARGUMENT, item.alternateLinkUrls.flipmagMedium);
            }
            if (item.alternateLinkUrls.flipmagLarge != null) {
                args.putSerializable(FLIPMAG_URL_LARGE_ARGUMENT, item.alternateLinkUrls.flipmagLarge);
            }
        }
        args.putSerializable(ANIMATE_OPEN_ARGUMENT, animateOpen);
        // The item travels as JSON and is parsed back in onCreateView, so the fragment holds its
        // own copy, not the caller's object.
        args.putSerializable(ITEM_JSON, BoxerApplication.gson.toJson(item));
        fragment.setArguments(args);
        return fragment;
    }

    public Item getItem() {
        return this.item;
    }

    public void setAdMetrics(final AdMetricValues adMetrics) {
        this.adMetrics = adMetrics;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        sourceUrl = getArguments().getString(SOURCE_URL_ARGUMENT);
        if (getArguments().containsKey(FLIPMAG_URL_ARGUMENT)) {
            flipmagUrl = getArguments().getString(FLIPMAG_URL_ARGUMENT);
        }
        if (getArguments().containsKey(FLIPMAG_URL_MEDIUM_ARGUMENT)) {
            flipmagUrlMedium = getArguments().getString(FLIPMAG_URL_MEDIUM_ARGUMENT);
        }
        if (getArguments().containsKey(FLIPMAG_URL_LARGE_ARGUMENT)) {
            flipmagUrlLarge = getArguments().getString(FLIPMAG_URL_LARGE_ARGUMENT);
        }
        String itemJson = getArguments().getString(ITEM_JSON);
        item = BoxerApplication.gson.fromJson(itemJson, Item.class);
        openedAtMillis = SystemClock.elapsedRealtime();
        // newInstance always stores this flag; the default of true applies only to arguments built
        // some other way.
        boolean animateOpen = getArguments().getBoolean(ANIMATE_OPEN_ARGUMENT, true);

        rootView = inflater.inflate(R.layout.fragment_detail_view, container, false);
        flipmagView = (FlipmagArticleView) rootView.findViewById(R.id.flip_mag);
        // Binding happens after inflating, so fixedHeader, loading, loadingHeader and the progress
        // view are usable from here on.
        unbinder = ButterKnife.bind(this, rootView);
        
        final boolean userSignedIn = BoxerApplication.isUserSignedIn();

        AccessToken token = OAuthManager.getInstance().getCachedAccessToken();

        // Null when either the publisher or its id is missing.
        String publisherId = item.publisher != null && item.publisher.id != null ? item.publisher.id : null;
        String authToken = null;
        String refreshToken = null;
        // With no cached token, both tokens stay null and the article is opened without them.
        if (token != null) {
            authToken = token.access_token;
            refreshToken = token.refresh_token;
        }

        flipmagView.setArticle("YOUR_APP_ID", "flipboard_briefing", null, publisherId, sourceUrl, flipmagUrl, flipmagUrlMedium, flipmagUrlLarge, 0L, userSignedIn, authToken, refreshToken);
        // The fallback page is enabled, which is what produces the FALLBACK_PAGE and
        // PAGE_LOAD_ERROR_OPENING_FALLBACK_PAGE messages handled below.
        flipmagView.setUseFallbackPage(true);
        flipmagView.addObserver(this);
        flipmagView.setUsageEnabled(false);
        // The feed id is passed in URL-encoded form, with %2F in place of the slash.
        flipmagView.setFeedId("flipboard%2Fbriefing");

        View headerView;
        // When the resource flag is true, the header is inflated into the article view and the
        // fixed header is hidden; otherwise the fixed header holds the buttons. In both cases
        // loadingHeader adds a second set.
        if (getResources().getBoolean(R.bool.detail_view_flip)) {
            headerView = flipmagView.inflateHeader(inflater, R.layout.fragment_detail_view_header);
            fixedHeader.setVisibility(View.GONE);
        } else {
            headerView = fixedHeader;
        }
        
        final View flipButton = headerView.findViewById(R.id.flip_button);
        final View loaderFlipButton = loadingHeader.findViewById(R.id.flip_button);
        FlipboardUtil.applyFlavorVisibility(flipButton);
        FlipboardUtil.applyFlavorVisibility(loaderFlipButton);
        // Taps from both headers go to one handler. Debounce delivers a click, on the main thread,
        // only after 500 ms with no further taps, so a burst of taps yields just the last one.
        Observable.merge(
                createClickObservable(headerView.findViewById(R.id.share_button)),
                createClickObservable(loadingHeader.findViewById(R.id.share_button)),
                createClickObservable(headerView.findViewById(R.id.up_button)),
                createClickObservable(loadingHeader.findViewById(R.id.up_button)),
                createClickObservable(flipButton),
                createClickObservable(loaderFlipButton)
        ).debounce(500L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .subscribe(clickAction);

        // The indicator and pageLoading are set before any load message can clear them.
        loadingHeaderProgressIndicator.setVisibility(View.VISIBLE);
        pageLoading = true;

        // The wrapper, not rootView, is returned, so the container holds the wrapper and its touch
        // rule.
        AnimateDetailWrapper layout = new DetailViewFragment$LoadingWrapper(this, context, rootView, 0);
        layout.setReversed(false);
        layout.setAnimateOpen(animateOpen);

        BoxerApplication.instance.bus.post(new DetailViewFragment$VisibleStateChangedEvent(this, true));

        return layout;
    }

    private Observable<View> createClickObservable(final View view) {
        return RxView.clicks(view)
                .map(new DetailViewFragment$ClickToView(this, view));
    }

    /**
     * One instance serves every click, so its signInPending flag holds across taps. It is built at
     * construction, before onCreateView subscribes it.
     */
    private Action1<View> clickAction = new DetailViewFragment$ClickAction(this);

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The indicator is shown again whatever the load state; only a later PAGE_LOAD_DONE,
        // RSSPAGE_LOAD_DONE or FALLBACK_PAGE_LOAD_DONE hides it.
        loadingHeaderProgressIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The web views resume after the fragment has resumed and are paused before super.onPause,
        // so they only run while the fragment is resumed.
        flipmagView.resumeWebViews();
    }

    @Override
    public void onPause() {
        flipmagView.pauseWebViews();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The observer is removed first, so no load message touches views after unbind below.
        flipmagView.removeObserver(this);

        // Tell subscribers that we're done.
        BoxerApplication.instance.bus.post(new DetailViewFragment$VisibleStateChangedEvent(this, false));

        UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.item);
        usageEvent.set(UsageEvent.CommonEventData.url, item.linkURL);
        if (item.topic != null) {
            usageEvent.set(UsageEvent.CommonEventData.target_id, item.topic.id);
        }
        usageEvent.set(UsageEvent.CommonEventData.item_type, item.type);
        // Item age in milliseconds; for example, an item created 5,000 ms ago gives 5000, which is
        // recorded only if isValidItemAge accepts it.
        long age = System.currentTimeMillis() - item.dateCreated;
        if (BoxerUsageManager.isValidItemAge(age)) {
            usageEvent.set(UsageEvent.CommonEventData.duration, Long.valueOf(age));
        }
        if (displayStyle != null) {
            usageEvent.set(UsageEvent.CommonEventData.display_style, displayStyle);
        }
        if (item.publisher != null) {
            usageEvent.set(UsageEvent.CommonEventData.item_partner_id, item.publisher.id);
        }
        usageEvent.set(UsageEvent.CommonEventData.page_num, Integer.valueOf(flipmagView.getNumberOfPages()));
        usageEvent.set(UsageEvent.CommonEventData.flip_count, Integer.valueOf(flipmagView.getFlipCount()));
        // For example, opened at 10,000 and destroyed at 70,000 gives 60,000 ms, which is
        // recorded; 3,600,000 or more is dropped.
        long timeSpent = SystemClock.elapsedRealtime() - openedAtMillis;
        // Filter out large values (an hour or more)
        if (timeSpent < DateUtils.HOUR_IN_MILLIS) {
            usageEvent.set(UsageEvent.CommonEventData.time_spent, Long.valueOf(timeSpent));
        }
        usageEvent.submit();

        // Unbinding comes last; the usage event above reads item and flipmagView, which unbind
        // does not clear.
        unbinder.unbind();
    }

    @Override
    public void onDestroy() {
        // The null check covers onDestroy running after an earlier clear, or without onCreateView
        // ever setting the view.
        if (flipmagView != null) {
            flipmagView.clearViews();
            flipmagView = null;
        }
        super.onDestroy();
    }

    public void onFlipmagMessage(FlipmagArticleView sender, FlipmagArticleView.FlipmagArticleViewMessage message, Object param) {
        // The overlay is captured in a local so the fade's end action hides that same view.
        final View view = loading;
        // Messages change views, so they must arrive on the main thread.
        AndroidUtil.checkMainThread("DetailViewFragment:notify");

        switch (message) {
            case PAGE_LOAD_FIRST_PAGE_READY:
                view.animate().alpha(0.0F).withEndAction(new DetailViewFragment$HideOnFirstPageReady(this, view));
                displayStyle = "magazine";
                break;

            // Magazine loading ends here: the indicator hides and touches stop being reserved for
            // the wrapper.
            case PAGE_LOAD_DONE:
                loadingHeaderProgressIndicator.setVisibility(View.GONE);
                pageLoading = false;
                break;

            case PAGE_LOAD_ERROR_OPENING_FALLBACK_PAGE:
                displayStyle = "embeddedWebview";
                break;

            case RSSPAGE_LOAD_START:
                displayStyle = "rss";
                break;

            // These only hide the indicator; pageLoading stays true until the matching web-ready
            // message.
            case RSSPAGE_LOAD_DONE:
            case FALLBACK_PAGE_LOAD_DONE:
                loadingHeaderProgressIndicator.setVisibility(View.GONE);
                break;

            case RSSPAGE_WEB_READY:
            case FALLBACK_PAGE_WEB_READY:
                view.animate().alpha(0.0F).withEndAction(new DetailViewFragment$HideOnWebReady(this, view));
                pageLoading = false;
                break;

            case PLAY_VIDEO:
            case CLICK_LINK:
                // param is taken as a URL string. A null param, or one that no activity can
                // handle, is ignored rather than started.
                if (param != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse((String) param));
                    if (canHandleIntent(intent)) {
                        startActivity(intent);
                    }
                }
                break;

            case PAGE_LOAD_ERROR:
                // A load error shows a short toast and then leaves the screen through the
                // activity's back handling.
                Toast.makeText(getActivity(), R.string.could_not_load_article, Toast.LENGTH_SHORT).show();
                getActivity().onBackPressed();
                break;

            default:
                break;
        }
    }

    /**
     * MATCH_DEFAULT_ONLY limits the query to activities in the default category, the ones an
     * implicit startActivity can reach.
     */
    private boolean canHandleIntent(Intent i) {
        return getActivity().getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }
}
