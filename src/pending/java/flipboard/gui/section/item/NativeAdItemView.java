/*
 * Shows a native ad by wrapping a child item view: a promoted label, an optional gradient, a
 * center container that holds the child, and a call-to-action button stacked from top to bottom.
 * setChildView must run after inflation and before measuring or binding, since onMeasure and bind
 * both use childView. bind stores the item, fills the label and button from the item it refers to,
 * and replaces the vendor verification session, which onPageOffsetChange then starts and finishes
 * as visibility changes. subscribe resets impressionCount and attaches an AdEventObserver to the
 * service's event stream; trackImpression reports the viewed token with that count and then
 * disposes the subscription.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import flipboard.R;
import flipboard.gui.FLButton;
import flipboard.gui.FLTextView;
import flipboard.gui.StackedTextView;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.ItemFromServer;
import flipboard.model.Note;
import flipboard.service.FlipboardService;
import flipboard.service.Section;
import flipboard.toolbox.StringUtils;
import flipboard.toolbox.ads.AdVisibilityPolicy;
import flipboard.util.PageOffsetHelper;
import flipboard.verification.AdVerificationSession;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.atomic.AtomicInteger;

public class NativeAdItemView extends StackedTextView implements ChildItemView, View.OnClickListener, AdVisibilityPolicy, PageOffsetHelper.PageOffsetListener {
    ChildItemView childView;
    FeedItem item;
    /**
     * Visibility from the last onPageOffsetChange call; comparing it with the new value finds the
     * transitions that start or finish the verification session.
     */
    private boolean visible;

    private FLTextView promotedText;
    private FLButton callToActionButton;
    private Disposable subscription;
    private boolean showPromotedText;
    private View gradientView;
    private ViewGroup centerContainer;
    final private PageOffsetHelper visibilityTracker = new PageOffsetHelper(this);
    /**
     * Reset to 0 by subscribe and read by trackImpression, which reports a count of 0 as null.
     */
    final AtomicInteger impressionCount = new AtomicInteger(0);
    /**
     * Stays null while the item has no Flint ad or no vendor verification scripts.
     */
    private AdVerificationSession verificationSession = null;

    public NativeAdItemView(Context context) {
        super(context);
    }

    public NativeAdItemView(Context context, AttributeSet set) {
        super(context, set);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean isRecyclable() {
        return false;
    }

    @Override
    public void subscribe() {
        impressionCount.set(0);
        // Kept so that trackImpression can dispose of it once the impression is reported.
        subscription = FlipboardService.instance.events().subscribeWith(new AdEventObserver(this));
    }

    public void startVerification() {
        // Without a Flint ad or its scripts no session is created, and the field keeps its current
        // value; bind sets it to null first.
        if (item.getFlintAd() != null && item.getFlintAd().vendor_verification_scripts != null) {
            verificationSession = AdVerificationSession.Companion.create(this, getContext(), item.getFlintAd().vendor_verification_scripts, false);
        }
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public void onClick(View v) {
        // Requires bind to have set item, and the item to carry a Flint ad.
        FlipboardService.trackAdClick(item.getFlintAd().click_value, item.getFlintAd().click_tracking_urls, item.getFlintAd(), false);
        FlipboardService.analytics.track("native google ad clicked");
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        promotedText = (FLTextView) findViewById(R.id.item_native_ad_promoted_text);
        gradientView = findViewById(R.id.item_native_ad_gradient);
        callToActionButton = (FLButton) findViewById(R.id.item_native_ad_call_to_action);
        callToActionButton.setOnClickListener(new CallToActionClickListener(this));
        centerContainer = (ViewGroup) findViewById(R.id.item_native_ad_center_container);
    }

    @Override
    protected void onLayout(boolean b, int l, int t, int r, int b1) {
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int width = r - l - paddingRight;
        int top = getPaddingTop();
        int height = layoutChild(promotedText, top, paddingLeft, width, Gravity.START);

        // The gradient shares the label's top, so it covers the label area whenever it is visible.
        layoutChild(gradientView, top, paddingLeft, width, Gravity.CENTER);

        // when the promoted text is shown over the child, the content starts at the top
        int contentBottomBoundary = top + (showPromotedText ? 0 : height);
        height = layoutChild(centerContainer, contentBottomBoundary, paddingLeft, width, Gravity.CENTER);

        // The button goes directly below the center container, whose height layoutChild just
        // returned.
        layoutChild(callToActionButton, contentBottomBoundary + height, paddingLeft, width, Gravity.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minWidth = getSuggestedMinimumWidth();
        int minHeight = getSuggestedMinimumHeight();

        final int width = ViewGroup.getDefaultSize(minWidth, widthMeasureSpec);
        int height = ViewGroup.getDefaultSize(minHeight, heightMeasureSpec);

        // The button and the label are measured first because their heights decide how much height
        // is left for the center container.
        measureChildView(callToActionButton, widthMeasureSpec, heightMeasureSpec);
        measureChildView(promotedText, widthMeasureSpec, heightMeasureSpec);

        int centerContainerTop = getChildHeight(promotedText);
        int centerContainerHeight = getChildHeight(callToActionButton);
        // The label's height is passed to childView.shouldHideAt; a true result puts the label
        // over the child, and onLayout then starts the container at the top.
        showPromotedText = childView.shouldHideAt(centerContainerTop);
        int promotedTextColor;
        if (showPromotedText) {
            // A recyclable child gets white label text over a gradient 1.5 times the label height,
            // for example 60 px under a 40 px label; any other child gets grey text and no
            // gradient.
            if (childView.isRecyclable()) {
                promotedTextColor = R.color.white;
                gradientView.setVisibility(View.VISIBLE);
                measureChildWithMargins(gradientView, widthMeasureSpec, 0, View.MeasureSpec.makeMeasureSpec((int) (centerContainerTop * 1.5f), MeasureSpec.EXACTLY), 0);
            } else {
                promotedTextColor = R.color.grey_text_attribution;
                gradientView.setVisibility(View.GONE);
            }
        } else {
            promotedTextColor = R.color.grey_text_attribution;
            gradientView.setVisibility(View.GONE);
            // When the label sits above the child, its height is added to the reserved height, so
            // the container is measured with only the height left below the label and the button.
            centerContainerHeight += centerContainerTop;
        }
        promotedText.setTextColor(ContextCompat.getColor(getContext(), promotedTextColor));
        measureChildWithMargins(centerContainer, widthMeasureSpec, 0, heightMeasureSpec, centerContainerHeight);

        // The view's own size comes from the parent's spec and the suggested minimum, not from the
        // children's sizes.
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onPageOffsetChange(boolean visible) {
        visibilityTracker.onPageOffsetChange(visible);
        if (verificationSession != null) {
            // Going from hidden to visible starts the session and records one impression; going
            // from visible to hidden finishes it and creates a new session through
            // startVerification for the next time the ad is shown.
            if (!this.visible && visible) {
                verificationSession.start();
                verificationSession.recordImpression();
            } else if (this.visible && !visible) {
                verificationSession.finish();
                startVerification();
            }
        }
        this.visible = visible;
        return visible;
    }

    @Override
    public boolean shouldHideAt(int visibilityThresholdResId) {
        // Never asks to hide; the argument is ignored.
        return false;
    }

    public void setChildView(ChildItemView childView) {
        this.childView = childView;
        // Needs centerContainer, which is only set once onFinishInflate has run.
        centerContainer.addView(childView.getView());
    }

    @Override
    public void setChildClickListener(int resourceId, OnClickListener monitor) {
        childView.setChildClickListener(resourceId, monitor);
    }

    @Override
    public void bind(Section section, FeedItem feedItem) {
        item = feedItem;
        if (feedItem.getFacebookNativeAd() != null) {
            feedItem.getFacebookNativeAd().registerView(this);
        }
        // The child shows the item the ad refers to, not the ad item itself.
        childView.bind(section, feedItem.getRefersTo());
        String text = feedItem.getRefersTo().getCallToActionText();
        if (!StringUtils.isEmpty(text)) {
            callToActionButton.setText(text);
            callToActionButton.setVisibility(View.VISIBLE);
        } else {
            callToActionButton.setVisibility(View.GONE);
        }
        String title = null;
        ItemFromServer refersTo = feedItem.getRefersTo();
        if (refersTo != null) {
            Note note = refersTo.getReason();
            if (note != null) {
                title = note.getText();
            }
        }
        // The text of the referred item's reason note becomes the label; without a note or its
        // text, the default sponsored title is shown.
        if (title != null) {
            promotedText.setText(title);
        } else {
            promotedText.setText(R.string.sponsored_title);
        }
        feedItem.setHideCaretIcon(true);
        // A session still running for the previous item is finished before being replaced, and
        // visible is reset so that the next visible page offset starts the new session.
        if (verificationSession != null && visible) {
            verificationSession.finish();
            visible = false;
        }
        verificationSession = null;
        startVerification();
    }

    @Override
    public void trackImpression(long visibilityDuration) {
        AdMetricValues metricValues = item.getAdMetricValues();
        String viewedToken = (metricValues != null) ? metricValues.getViewed() : null;
        // Items without metric values or a viewed token report nothing, but the subscription is
        // still disposed below.
        if (viewedToken != null) {
            int eventCount = impressionCount.get();
            FlipboardService.trackAdViewed(
                    viewedToken,
                    visibilityDuration,
                    null,
                    eventCount > 0 ? eventCount : null,
                    false);
        }

        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
    }
}
