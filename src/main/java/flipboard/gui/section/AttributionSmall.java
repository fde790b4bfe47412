/*
 * Shows one compact row for a feed item: a title line, a topic tag and an overflow button, all
 * inflated from a layout in init. Each bind call picks what the title shows: a non-empty item
 * price always wins, then the formatted byline when attributionMode is "author", otherwise the
 * item's topic tag. The overflow button appears only for items that have an id and a shareable
 * link, on a phone. setInverted stores the inverted flag, which the next bind reads again, and
 * repaints text colour and, unless touch feedback is disabled, the background selector.
 */
package flipboard.gui.section;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import ads.PerfTracer;
import ads.ViewActivityKt;

import app.util2.AndroidExtensions;
import app.util2.DisplayUtils;
import app.util2.NumberUtil;

import flipboard.core.R;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * Compact attribution row showing a price, byline or topic tag and an overflow button for a feed item.
 */
public class AttributionSmall extends LinearLayout implements Attributable {
    private FLChameleonImageView overflowView;
    private FLTextView titleView;
    private TopicTagView topicTagView;

    /**
     * Starts false and is then replaced by the XML attribute when present; bind passes it to the
     * byline formatter so the byline can include a time stamp.
     */
    private boolean showTimeStamp = false;

    // "author" shows the byline, any other value shows the topic tag
    String attributionMode = "author";

    private boolean inverted;
    /**
     * Only read inside setInverted, so it must be set before setInverted is called to keep the
     * selector background from being applied.
     */
    private boolean touchFeedbackDisabled;

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public AttributionSmall(Context context) {
        super(context);
        // No attribute set is passed here, so showTimeStamp can only come from its field default
        // or the theme, not from XML.
        init(context, null, 0);
    }

    /**
     * Constructor that is called when inflating a view from XML.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public AttributionSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        int verticalPadding = DisplayUtils.dpToPx(getContext(), 2.0F);
        // Start padding is the item_space dimension, top and bottom are 2dp each, and end padding
        // is zero so the overflow button sits against the end edge.
        setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.item_space), verticalPadding, 0, verticalPadding);
        setGravity(Gravity.CENTER_VERTICAL);
        // Children are inflated into this view itself, so this must run before the findViewById
        // lookups below or they would return null.
        LayoutInflater.from(context).inflate(R.layout.attribution_item_small, this);

        titleView = (FLTextView) findViewById(R.id.attribution_title);
        topicTagView = (TopicTagView) findViewById(R.id.attribution_topic_tag);
        overflowView = (FLChameleonImageView) findViewById(R.id.item_action_bar_overflow);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AttributionSmall);
        showTimeStamp = a.getBoolean(R.styleable.AttributionSmall_showTimeStamp, showTimeStamp);
        // TypedArray instances are pooled and must be recycled once read.
        a.recycle();
    }

    private void setOverflowColors(boolean inverted) {
        PerfTracer.setVisible(overflowView, inverted, false);
    }

    /**
     * A title that is INVISIBLE rather than GONE still counts as not visible, so a row with an
     * empty byline and no overflow reports no content.
     */
    public boolean hasVisibleContent() {
        return titleView.getVisibility() == VISIBLE || topicTagView.getVisibility() == VISIBLE
                || overflowView.getVisibility() == VISIBLE;
    }

    @Override
    public void bind(final Section section, final FeedItem item) {
        // The item is kept as the view tag so code holding only the view can recover the bound
        // item.
        setTag(item);

        String price = item.getItemPrice();
        if (!TextUtils.isEmpty(price)) {
            titleView.setVisibility(VISIBLE);
            titleView.setText(price);
            topicTagView.setVisibility(GONE);

        } else if (attributionMode.equals("author")) {
            CharSequence byline = AttributionTextFormatter.format(getContext(), section, item, 0, showTimeStamp, false, false);
            if (!NumberUtil.isNullOrEmpty(byline)) {
                titleView.setVisibility(VISIBLE);
                titleView.setText(byline);
            } else {
                // INVISIBLE keeps the title's space in the row, unlike GONE, so the overflow
                // button does not shift when the byline is empty.
                titleView.setVisibility(INVISIBLE);
            }
            topicTagView.setVisibility(GONE);
        } else {
            titleView.setVisibility(INVISIBLE);

            FeedSectionLink topic = item.getTopicSectionLink();
            if (topic != null && !TextUtils.isEmpty(topic.title)) {
                topicTagView.setVisibility(VISIBLE);
                topicTagView.bindTopic(section, item, topic);
            } else {
                topicTagView.setVisibility(GONE);
            }
        }

        // All three conditions must hold; if any fails the branch below hides the button and drops
        // its listener so a reused row cannot act on a previous item.
        if (item.getId() != null && item.getCanShareLink() && FlipboardManager.getInstance2().isPhone()) {
            overflowView.setVisibility(VISIBLE);
            // Reapplies the flag stored by setInverted, so a row rebound after inversion keeps the
            // same overflow state.
            setOverflowColors(inverted);
            overflowView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SectionNavArgs navArgs = new SectionNavArgs(ViewActivityKt.findActivity(v), section, "layout");
                    ItemActionEvent.ItemActionArgs args = new ItemActionEvent.ItemActionArgs(
                            item,
                            v,
                            true,
                            true,
                            true
                    );
                    SocialActionRouter.handleSectionInfo(navArgs, args);
                }
            });
        } else {
            overflowView.setVisibility(GONE);
            overflowView.setOnClickListener(null);
        }

        // The drawable is set or cleared on every bind, so a reused row never keeps the bolt from
        // an earlier high-quality item.
        Drawable drawable;
        if ("high".equals(item.getContentQuality())) {
            drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_redbolt);
        } else {
            drawable = null;
        }
        titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
    }

    @Override
    public void setInverted(boolean inverted) {
        // Stored so that later bind calls apply the same overflow state.
        this.inverted = inverted;
        topicTagView.setInverted(inverted);
        setOverflowColors(inverted);
        Context context = getContext();
        int textColor;
        if (inverted) {
            textColor = AndroidExtensions.getColorCompat(context, R.color.white);
        } else {
            textColor = AndroidExtensions.resolveAttrData(context, R.attr.textSecondary);
        }
        titleView.setTextColor(textColor);
        // Only this method consults touchFeedbackDisabled; when it is set the current background
        // is left untouched.
        if (!touchFeedbackDisabled) {
            setBackgroundResource(inverted ? R.drawable.rich_item_white_selector
                    : R.drawable.rich_item_grey_selector);
        }
    }

    public void setTouchFeedbackDisabled(boolean touchFeedbackDisabled) {
        this.touchFeedbackDisabled = touchFeedbackDisabled;
    }
}
