/*
 * Shows one feed item as a flippable article, using URLs and a JSON copy of the item carried in
 * the intent. createIntent packs those extras, and onCreate reads them back, picks one of three
 * layouts and binds the views. Only when a cached access token exists does onCreate also configure
 * the article view, wire the header buttons and register the activity as its observer. The article
 * view's messages arrive through notify, which forwards them to handleFlipmagEvent to hide loading
 * indicators, record the display style and open links. onDestroy submits a usage event built from
 * the item, that display style, page and flip counts and time since onCreate.
 */
package flipboard.boxer.v;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.flipboard.util.Observer;
import com.google.gson.Gson;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.app.R;
import flipboard.boxer.gui.BoxerActivity;
import flipboard.boxer.model.Item;
import flipboard.boxer.network.AccessToken;
import flipboard.boxer.network.OAuthManager;
import flipboard.boxer.util.FlipboardUtil;
import flipboard.eap.gui.FlipmagArticleView;
import flipboard.eap.gui.FlipmagArticleView.FlipmagArticleViewMessage;
import flipboard.flip.FlipView;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.usage.UsageEvent;

import com.jakewharton.rxbinding.view.RxView;

import dualscreen.DualScreen;

import java.util.concurrent.TimeUnit;

public class VDetailActivity extends BoxerActivity implements Observer {
    @BindView(R.id.flip_mag)
    FlipmagArticleView articleView;

    @BindView(R.id.loading)
    View loading;
    @BindView(R.id.loading_header)
    View loadingHeader;
    @BindView(R.id.progress)
    View loadingHeaderProgressIndicator;
    @BindView(R.id.fixed_header)
    View fixedHeader;

    /**
     * Rebuilt from the ITEM_JSON extra in onCreate; onDestroy reads its link, topic, type and
     * publisher for the usage event.
     */
    Item item;
    String sourceUrl;
    /**
     * Stays null when the intent has no FLIPMAG_URL_ARGUMENT; null in full dual-screen mode
     * selects a half-screen layout.
     */
    private String flipmagUrl;
    private String flipmagMediumUrl;
    private String flipmagLargeUrl;
    /**
     * Set by handleFlipmagEvent to "magazine", "embeddedWebview" or "rss", with the latest event
     * winning; when still null it is left out of the usage event.
     */
    private String displayStyle;
    /**
     * Taken from elapsedRealtime, so changing the wall clock does not distort the time spent
     * reported in onDestroy.
     */
    private long startTimeMillis;

    /**
     * One listener instance serves the flip, share and up buttons on both the article header and
     * the loading header.
     */
    private View.OnClickListener clickListener = new DetailClickListener(this);

    @Override
    public void notify(Object sender, Object message, Object param) {
        // The casts assume the sender is the article view and the message is a
        // FlipmagArticleViewMessage; any other types throw ClassCastException.
        handleFlipmagEvent((FlipmagArticleView) sender, (FlipmagArticleViewMessage) message, param);
    }

    /**
     * Each flipmag size is added only when alternateLinkUrls and that URL are both non-null, which
     * is why onCreate checks hasExtra before reading. LEFT_SCREEN records which screen the tapped
     * item was on, so the half-screen layout can follow it.
     */
    public static Intent createIntent(Activity activity, Item item, boolean left) {
        Intent intent = new Intent(activity, VDetailActivity.class);
        intent.putExtra("SOURCE_URL_ARGUMENT", item.linkURL);
        if (item.alternateLinkUrls != null && item.alternateLinkUrls.flipmag != null) {
            intent.putExtra("FLIPMAG_URL_ARGUMENT", item.alternateLinkUrls.flipmag);
        }
        if (item.alternateLinkUrls != null && item.alternateLinkUrls.flipmagMedium != null) {
            intent.putExtra("FLIPMAG_URL_MEDIUM_ARGUMENT", item.alternateLinkUrls.flipmagMedium);
        }
        if (item.alternateLinkUrls != null && item.alternateLinkUrls.flipmagLarge != null) {
            intent.putExtra("FLIPMAG_URL_LARGE_ARGUMENT", item.alternateLinkUrls.flipmagLarge);
        }
        intent.putExtra("ITEM_JSON", new Gson().toJson(item));
        intent.putExtra("LEFT_SCREEN", left);
        return DualScreen.intentFor(activity, intent, new DualScreen(activity).getMode(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake while the article is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        sourceUrl = getIntent().getStringExtra("SOURCE_URL_ARGUMENT");
        if (getIntent().hasExtra("FLIPMAG_URL_ARGUMENT")) {
            flipmagUrl = getIntent().getStringExtra("FLIPMAG_URL_ARGUMENT");
        }
        if (getIntent().hasExtra("FLIPMAG_URL_MEDIUM_ARGUMENT")) {
            flipmagMediumUrl = getIntent().getStringExtra("FLIPMAG_URL_MEDIUM_ARGUMENT");
        }
        if (getIntent().hasExtra("FLIPMAG_URL_LARGE_ARGUMENT")) {
            flipmagLargeUrl = getIntent().getStringExtra("FLIPMAG_URL_LARGE_ARGUMENT");
        }

        // Without a flipmag URL in full mode, the article takes only the left or right screen.
        if (flipmagUrl == null && (new DualScreen(this).getMode() == DualScreen.Mode.FULL)) {
            if (getIntent().getBooleanExtra("LEFT_SCREEN", false)) {
                setContentView(R.layout.v_activity_detail_left_screen);
            } else {
                setContentView(R.layout.v_activity_detail_right_screen);
            }
            findViewById(R.id.empty_space).setOnClickListener(new EmptySpaceClickListener(this));
        } else {
            setContentView(R.layout.v_activity_detail_full_screen);
        }

        // Must follow setContentView: each of the three layouts has to contain all five bound ids
        // or binding fails.
        new VDetailActivity$$ViewBinder<VDetailActivity>().bind(this, getWindow().getDecorView());

        // Gson deserialization
        item = new Gson().fromJson(getIntent().getStringExtra("ITEM_JSON"), Item.class);

        startTimeMillis = SystemClock.elapsedRealtime();

        boolean debugMode = BoxerApplication.isDebugging();
        AccessToken accessToken = OAuthManager.getInstance().getCachedAccessToken();
        // Without a token none of the article setup below runs and the activity never becomes an
        // observer, so the loading views stay as the layout left them.
        if (accessToken != null) {
            // magazineId stays null when the item has no publisher or the publisher has no id.
            String magazineId = null;
            if (item.publisher != null && item.publisher.id != null) {
                magazineId = item.publisher.id;
            }
            articleView.setArticle(
                    "YOUR_APP_ID",
                    "flipboard_briefing",
                    null, magazineId, sourceUrl,
                    flipmagUrl, flipmagMediumUrl, flipmagLargeUrl,
                    0L, debugMode, accessToken.access_token, accessToken.refresh_token);
            // With the fallback page enabled, a failed magazine load can report
            // PAGE_LOAD_ERROR_OPENING_FALLBACK_PAGE, which sets displayStyle to "embeddedWebview".
            articleView.setUseFallbackPage(true);
            // This registration is what routes article messages to notify; onDestroy removes it.
            articleView.addObserver(this);
            articleView.setUsageEnabled(false);
            articleView.setFeedId("flipboard%2Fbriefing");
            articleView.setOrientation(FlipView.Orientation.HORIZONTAL);

            LayoutInflater layoutInflater = getLayoutInflater();
            // The header scrolls with the article, so the fixed header from the layout is hidden
            // to avoid showing two.
            View header = articleView.inflateHeader(layoutInflater, R.layout.fragment_detail_view_header);
            fixedHeader.setVisibility(View.GONE);

            final View flipButton = header.findViewById(R.id.flip_button);
            // The loading header has its own flip, share and up buttons; giving both sets the same
            // listener makes them act the same before and after the article loads.
            final View loadingFlipButton = loadingHeader.findViewById(R.id.flip_button);
            flipButton.setOnClickListener(clickListener);
            loadingFlipButton.setOnClickListener(clickListener);

            FlipboardUtil.applyFlavorVisibility(flipButton);
            FlipboardUtil.applyFlavorVisibility(loadingFlipButton);

            header.findViewById(R.id.share_button).setOnClickListener(clickListener);
            header.findViewById(R.id.up_button).setOnClickListener(clickListener);
            loadingHeader.findViewById(R.id.share_button).setOnClickListener(clickListener);
            loadingHeader.findViewById(R.id.up_button).setOnClickListener(clickListener);

            // Stays visible until PAGE_LOAD_DONE, FALLBACK_PAGE_LOAD_DONE or RSSPAGE_LOAD_DONE
            // hides it in handleFlipmagEvent.
            loadingHeaderProgressIndicator.setVisibility(View.VISIBLE);

            // Subscribe to the share button's events with a one-second time window.
            RxView.clicks(header.findViewById(R.id.share_button)).throttleFirst(1L, TimeUnit.SECONDS).subscribe(new ShareClickSubscriber(this));

        } else {
            Log.e("boxer", "Failed to init FlipmagArticleView because cached access token is missing");
        }
    }

    /**
     * Only a later load-done message in handleFlipmagEvent hides the indicator again after this.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Show the progress indicator again after a configuration change.
        loadingHeaderProgressIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Web views resume after super.onResume, mirroring onPause, which pauses them before
     * super.onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        articleView.resumeWebViews();
    }

    @Override
    public void onPause() {
        articleView.pauseWebViews();
        super.onPause();
    }

    /**
     * Reads from item, so it relies on onCreate having deserialized it; page and flip counts are
     * read after clearViews.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        articleView.removeObserver(this);
        articleView.clearViews();
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.item);
        event.set(UsageEvent.CommonEventData.url, item.linkURL);
        event.set(UsageEvent.CommonEventData.target_id, item.topic.id);
        event.set(UsageEvent.CommonEventData.item_type, item.type);
        if (displayStyle != null) {
            event.set(UsageEvent.CommonEventData.display_style, displayStyle);
        }
        if (item.publisher != null) {
            event.set(UsageEvent.CommonEventData.item_partner_id, item.publisher.id);
        }
        event.set(UsageEvent.CommonEventData.page_num, articleView.getNumberOfPages());
        event.set(UsageEvent.CommonEventData.flip_count, articleView.getFlipCount());
        long timeSpentMillis = SystemClock.elapsedRealtime() - startTimeMillis;
        // Durations of an hour or more (3,600,000 ms) are dropped rather than reported; for
        // example, an article left open for 90 minutes is sent without time_spent.
        if (timeSpentMillis < 60 * 60 * 1000) {
            event.set(UsageEvent.CommonEventData.time_spent, timeSpentMillis);
        }
        event.submit();
    }

    public void handleFlipmagEvent(FlipmagArticleView sender, FlipmagArticleViewMessage event, Object param) {
        // Views are changed below, so the method expects to run on the main thread; the string
        // labels the check.
        AndroidUtil.checkMainThread("DetailViewFragment:notify");
        switch(event) {
            case PAGE_LOAD_DONE:
                loadingHeaderProgressIndicator.setVisibility(View.GONE);
                break;
            case PAGE_LOAD_FIRST_PAGE_READY:
                // Fades the loading overlay to alpha 0 and then runs LoadingFadeOutAction on it.
                loading.animate().alpha(0f).withEndAction(new LoadingFadeOutAction(this, loading));
                displayStyle = "magazine";
                break;
            case PAGE_LOAD_ERROR_OPENING_FALLBACK_PAGE:
                displayStyle = "embeddedWebview";
                break;
            case FALLBACK_PAGE_LOAD_DONE:
            case RSSPAGE_LOAD_DONE:
                loadingHeaderProgressIndicator.setVisibility(View.GONE);
                break;
            case FALLBACK_PAGE_WEB_READY:
            case RSSPAGE_WEB_READY:
                loading.animate().alpha(0f).withEndAction(new LoadingFadeOutAction(this, loading));
                break;
            case RSSPAGE_LOAD_START:
                displayStyle = "rss";
                break;
            case CLICK_LINK:
            case PLAY_VIDEO:
                // For link and video events, param is taken to be the URL string. Nothing happens
                // when it is null or no activity can open it.
                if (param != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // A param that is not a String throws ClassCastException here.
                    intent.setData(Uri.parse((String) param));
                    // Starting an intent that no activity matches would throw
                    // ActivityNotFoundException, so unmatched URLs are ignored.
                    if (canHandleIntent(intent)) {
                        startActivity(intent);
                    }
                }
                break;
            case PAGE_LOAD_ERROR:
                // A failed load shows a short toast and leaves the screen through onBackPressed.
                Toast.makeText(this, R.string.could_not_load_article, Toast.LENGTH_SHORT).show();
                onBackPressed();
                break;
            // All other article messages are ignored.
            default:
        }
    }

    private boolean canHandleIntent(Intent intent) {
        // True when at least one activity matches with MATCH_DEFAULT_ONLY, the category
        // startActivity uses for implicit intents.
        return getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the closing screen slides down, reversing the slide_up
        // VFeedActivity uses when opening it.
        overridePendingTransition(R.anim.nothing, R.anim.slide_down);
    }

}
