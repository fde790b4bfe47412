/*
 * Lays out a full-screen interstitial page and reports how long it was seen. onFinishInflate finds
 * every child by id, underlines the sign-in and subscribe links and reads itemSpace, so it must
 * run before onMeasure and onLayout, which use those references. The background fills the view and
 * the toolbar sits at the top. The title is centred vertically, with the byline below it and a
 * column of section, Next Up, divider and read count stacked upward above it. The sign-in banner
 * and subscribe link are centred at the bottom. A page offset change marks an impression, and
 * detaching then submits a usage event carrying service and the exit path recorded by setExitPath.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import flipboard.gui.actionbar.FLToolbar;
import flipboard.res.R;
import flipboard.toolbox.usage.UsageEvent;
import paging.PageOffsetListener;
import flipboard.util.MeteringHelper;
import flipboard.util.MeteringView;

public class Interstitial extends ViewGroup implements PageOffsetListener, MeteringView {

    // border space
    private int itemSpace;

    /**
     * Sent as the target id of the display event on detach, and returned by getService.
     */
    public String service;

    /**
     * Cover flip hint
     */
    private View coverFlipHint;

    /**
     * 'Next up' header
     */
    private View nextUpView;

    /**
     * Sign-in banner, centered at the bottom
     */
    private View signInView;

    /**
     * Subscribe link, centered above the sign-in banner
     */
    private View subscribeLink;

    private FLToolbar toolbar;

    public FLMediaView backgroundImage;

    public FLStaticTextView readCountView;

    public FLTextView signInLink;

    public FLStaticTextView sectionView;

    public FLStaticTextView titleView;

    public FLStaticTextView bylineView;

    public FLMediaView logoView;

    public int displayFlags;

    /**
     * Becomes true once onPageOffsetChange sees a change and is never reset, so every later detach
     * submits an event.
     */
    private boolean impressionLogged;

    /**
     * Reported as the event method when the view detaches, and stays cancel unless setExitPath is
     * called first.
     */
    private MeteringHelper.ExitPath exitPath = MeteringHelper.ExitPath.cancel;

    private View dividerView;

    public Interstitial(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Interstitial(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Interstitial(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        toolbar = (FLToolbar) findViewById(R.id.road_block_toolbar);
        backgroundImage = (FLMediaView) findViewById(R.id.background_image);
        readCountView = (FLStaticTextView) findViewById(R.id.read_count);
        signInLink = (FLTextView) findViewById(R.id.sign_in_link);
        // The underline flag is OR-ed into the existing paint flags so that any flags already set
        // are kept.
        signInLink.setPaintFlags(signInLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        sectionView = (FLStaticTextView) findViewById(R.id.section);
        titleView = (FLStaticTextView) findViewById(R.id.title);
        bylineView = (FLStaticTextView) findViewById(R.id.byline);
        coverFlipHint = findViewById(R.id.cover_flip_hint);
        nextUpView = findViewById(R.id.next_up);
        signInView = findViewById(R.id.sign_in);
        subscribeLink = findViewById(R.id.subscribe_link);
        // The layout must supply an FLTextView under this id, otherwise this cast throws.
        FLTextView link = (FLTextView) subscribeLink;
        link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        Resources res = getResources();
        // Pixel gap used both as the left inset of the stacked children and as the spacing between
        // them.
        itemSpace = res.getDimensionPixelSize(R.dimen.item_space_overflow);
        dividerView = findViewById(R.id.divider);
        logoView = (FLMediaView) findViewById(R.id.interstitial_logo);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        int itemSpaceWidth = itemSpace * 2;
        // Most children may be at most the full width less itemSpace on each side. For example, a
        // width of 1080 with itemSpace 20 gives 1040.
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth
                - itemSpaceWidth, MeasureSpec.AT_MOST);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight,
                MeasureSpec.AT_MOST);
        // The hint is measured first because the title's width limit subtracts the hint's measured
        // width.
        coverFlipHint.measure(childWidthMeasureSpec, childHeightMeasureSpec);

        // measure title
        titleView.measure(MeasureSpec.makeMeasureSpec(maxWidth - itemSpace * 3
                        - coverFlipHint.getMeasuredWidth(),
                MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(maxHeight / 2,
                        MeasureSpec.AT_MOST));

        // measure section
        if (getResources().getBoolean(R.bool.is_tablet_large)) {
            // Only large tablets measure the section. On other devices it keeps its earlier
            // measured height, which is zero if it was never measured.
            sectionView.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }

        // measure byline
        bylineView.measure(childWidthMeasureSpec, childHeightMeasureSpec);

        // measure next up
        nextUpView.measure(childWidthMeasureSpec, childHeightMeasureSpec);

        // measure toolbar
        toolbar.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), childHeightMeasureSpec);

        // measure the sign in banner
        signInView.measure(childWidthMeasureSpec, childHeightMeasureSpec);

        // measure subscribe link
        subscribeLink.measure(childWidthMeasureSpec, childHeightMeasureSpec);

        // measure read count
        readCountView.measure(childWidthMeasureSpec, childHeightMeasureSpec);

        // The divider is exactly as wide as the read count. Its height comes from the layout
        // params, so the layout must give it a fixed pixel height.
        dividerView.measure(MeasureSpec.makeMeasureSpec(readCountView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dividerView.getLayoutParams().height, MeasureSpec.EXACTLY));

        backgroundImage.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));

        // Takes the full size of both specs whatever their modes are.
        setMeasuredDimension(maxWidth, maxHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l;
        int maxHeight = b - t;

        // background
        backgroundImage.layout(0, 0, maxWidth, maxHeight);

        // toolbar
        toolbar.layout(0, 0, toolbar.getMeasuredWidth(), toolbar.getMeasuredHeight());

        // layout cover flip hint
        int coverFlipTop = maxHeight / 2 - coverFlipHint.getMeasuredHeight() / 2;
        // The hint is flush with the right edge, with no inset, and centred vertically.
        coverFlipHint.layout(maxWidth - coverFlipHint.getMeasuredWidth(), coverFlipTop,
                maxWidth, coverFlipTop + coverFlipHint.getMeasuredHeight());

        // layout title
        int titleTop = maxHeight / 2 - titleView.getMeasuredHeight() / 2;
        int titleBottom = titleTop + titleView.getMeasuredHeight();
        // The title is centred vertically at the left inset. For example, a height of 1920 and a
        // title height of 200 give a top of 860 and a bottom of 1060.
        titleView.layout(itemSpace, titleTop,
                itemSpace + titleView.getMeasuredWidth(), titleBottom);

        // From here the children stack upward: next is the bottom edge of the current child, prev
        // its top, and each step leaves an itemSpace gap.
        int next = titleTop - itemSpace;
        // The section height is subtracted even when the section is not laid out, so on small
        // devices Next Up sits that far above the title gap.
        int prev = next - sectionView.getMeasuredHeight();
        if (getResources().getBoolean(R.bool.is_tablet_large)) {
            sectionView.layout(itemSpace, prev, itemSpace
                    + sectionView.getMeasuredWidth(), next);
            // The extra gap after the section is added only when the section is actually placed.
            prev -= itemSpace;
        }

        // layout Next Up
        next = prev;
        prev = next - nextUpView.getMeasuredHeight();
        nextUpView.layout(itemSpace, prev, itemSpace + nextUpView.getMeasuredWidth(), next);

        // layout dividerView
        next = prev - itemSpace;
        prev = next - dividerView.getMeasuredHeight();
        dividerView.layout(itemSpace, prev, itemSpace + dividerView.getMeasuredWidth(), next);

        // layout read count
        next = prev - itemSpace;
        prev = next - readCountView.getMeasuredHeight();
        readCountView.layout(itemSpace, prev,
                itemSpace + readCountView.getMeasuredWidth(), next);

        // layout byline
        int bylineTop = titleBottom + itemSpace;
        // The byline sits itemSpace below the title's bottom edge, at the same left inset.
        int bylineBottom = bylineTop + bylineView.getMeasuredHeight();
        bylineView.layout(itemSpace, bylineTop,
                itemSpace + bylineView.getMeasuredWidth(), bylineBottom);

        // layout sign in banner
        int signInLeft = (maxWidth - signInView.getMeasuredWidth()) / 2;
        // The banner is centred horizontally and inset itemSpace from the bottom. For example, a
        // width of 1080 and a banner width of 600 give a left edge of 240.
        next = maxHeight - itemSpace;
        prev = next - signInView.getMeasuredHeight();
        signInView.layout(signInLeft, prev,
                signInLeft + signInView.getMeasuredWidth(), next);

        int signInLinkLeft = (maxWidth - subscribeLink.getMeasuredWidth()) / 2;
        // The subscribe link is centred and sits itemSpace above the sign-in banner.
        next = prev - itemSpace;
        prev = next - subscribeLink.getMeasuredHeight();
        subscribeLink.layout(signInLinkLeft, prev,
                signInLinkLeft + subscribeLink.getMeasuredWidth(), next);
    }

    @Override
    public void setExitPath(MeteringHelper.ExitPath exitPath) {
        this.exitPath = exitPath;
    }

    @Override
    public MeteringHelper.ViewType getViewType() {
        return MeteringHelper.ViewType.interstitialPage;
    }

    public String getService() {
        return this.service;
    }

    @Override
    public void setLogoClickListener(View.OnClickListener listener) {
        logoView.setOnClickListener(listener);
    }

    @Override
    public void setSubscribeClickListener(View.OnClickListener listener) {
        subscribeLink.setOnClickListener(listener);
    }

    @Override
    public void setSignInClickListener(View.OnClickListener listener) {
        signInLink.setOnClickListener(listener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Nothing is submitted unless a page offset change has been seen while this view existed.
        if (impressionLogged) {
            UsageEvent.create(UsageEvent.EventAction.display_page, UsageEvent.EventCategory.partner)
                    .set(UsageEvent.CommonEventData.target_id, service)
                    .set(UsageEvent.CommonEventData.display_style, MeteringHelper.ViewType.interstitialPage)
                    .set(UsageEvent.CommonEventData.method, exitPath)
                    .submit();
        }
    }

    @Override
    public boolean onPageOffsetChange(boolean offsetChanged) {
        // A false value never clears the flag, and the argument is returned unchanged.
        if (offsetChanged) {
            impressionLogged = true;
        }
        return offsetChanged;
    }
}
