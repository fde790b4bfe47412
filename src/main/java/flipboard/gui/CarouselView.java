/*
 * CarouselView is a horizontal pager of item views with an optional header (title, subtitle, "m of
 * n" count, opt-out button), a dot-style page indicator and a bouncing chevron on the first page.
 * Scroll callbacks drive the indicator and tint the header: text and icons switch between light
 * and dark colours, and the header background fades in or out, depending on whether the pages on
 * either side count as dark. Pages come from an inner PagerAdapter that asks an ItemViewAdapter
 * for views and reuses detached views from a pool keyed by view type. setViewAdapter must run
 * before setItems. Item size is worked out in onMeasure and handed to each page as it is created.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import app.boards.BoardActions;
import app.util2.AndroidExtensions;
import app.util2.DisplayUtils;
import app.util2.NumberUtil;
import app.util2.StringFormatter;
import app.util2.ViewPool;
import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.gui.section.item.FeedItemView;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemRenderHints;
import flipboard.model.FeedSectionLink;
import flipboard.service.Section;
import paging.PageOffsetListener;

import java.util.ArrayList;
import java.util.List;

public class CarouselView extends MeasuredLayout implements ViewPager.OnPageChangeListener, PageOffsetListener {
    private final CarouselPagerAdapter adapter = new CarouselPagerAdapter();
    private float itemAspectRatio;
    private float itemScale;
    /**
     * Item size in pixels from the last onMeasure; pages read it only when they are created.
     */
    int itemWidth;
    int itemHeight;
    private SyncedViewPager viewPager;
    private PageIndicator indicator;
    private ImageView chevron;
    private View header;
    private FLTextView titleView;
    private FLTextView subtitleView;
    private ImageView optOutView;
    private FLTextView pageCountView;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private FlipboardActivity activity;
    /**
     * Remembers whether touch was disabled, so restoreTouchState runs only after a matching
     * disable.
     */
    private boolean wasActive = false;

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }


    /**
     * Slides the chevron from 3% of the parent width left back to its place over 600 ms, reversing
     * forever at linear speed.
     */
    private void startChevronAnimation() {
        chevron.setVisibility(View.VISIBLE);
        Animation a = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -0.03f, Animation.RELATIVE_TO_PARENT, 0,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        a.setDuration(600);
        a.setRepeatCount(Animation.INFINITE);
        a.setRepeatMode(Animation.REVERSE);
        a.setInterpolator(new LinearInterpolator());
        chevron.setAnimation(a);
    }

    /**
     * Dark pages get the light colour and light pages the dark one. During a scroll the two page
     * colours are mixed by positionOffset through blendColors. Outside the dark theme isDarkPage
     * reads the page's view, so position and position + 1 must have active views.
     */
    private void applyTint(View view, int position, float positionOffset, int lightColor, int darkColor) {
        if (view == null) {
            return;
        }
        int light = androidx.core.content.ContextCompat.getColor(getContext(), lightColor);
        int dark = androidx.core.content.ContextCompat.getColor(getContext(), darkColor);
        int color = 0;

        if (positionOffset == 0) {
            color = isDarkPage(position) ? light : dark;
        } else {
            int currentColor = isDarkPage(position) ? light : dark;
            int nextColor = isDarkPage(position + 1) ? light : dark;
            color = DisplayUtils.blendColors(currentColor, nextColor, positionOffset);
        }
        if (view instanceof FLTextView) {
            ((FLTextView) view).setTextColor(color);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(color);
        }
    }

    private void updateIndicators(int position, float positionOffset) {
        // nothing to update until the header has been bound
        if (header == null) {
            return;
        }
        if (pageCountView != null) {
            // Updates the count on every scroll callback, so it stays right even if items changed
            // after bindHeader.
            pageCountView.setText(StringFormatter.format(getContext().getString(R.string.page_count_m_of_n_format), position + 1, adapter.getCount()));
        }
        applyTint(titleView, position, positionOffset, R.color.white, R.color.text_black);
        applyTint(subtitleView, position, positionOffset, R.color.white_70, R.color.gray_medium);
        applyTint(pageCountView, position, positionOffset, R.color.white, R.color.brand_red);
        applyTint(optOutView, position, positionOffset, R.color.white, R.color.gray_light);

        Drawable background = header.getBackground();
        if (positionOffset == 0) {
            // mutate() keeps the alpha change on this background rather than on state shared with
            // other drawables. A dark page gives a fully opaque header background and a light page
            // a fully transparent one.
            background.mutate().setAlpha(isDarkPage(position) ? 255 : 0);
        } else {
            // The background changes only when the two pages differ. With a light page before a
            // dark one at offset 0.4, alpha is 0.4 × 255 = 102. With a dark page before a light
            // one it is 0.6 × 255 = 153.
            if (isDarkPage(position) != isDarkPage(position + 1)) {
                int alpha = (int) (isDarkPage(position + 1) ? positionOffset * 255 : (1 - positionOffset) * 255);
                background.mutate().setAlpha(alpha);
            }
        }
    }

    private void initViews(Context context, AttributeSet attrs) {
        // The context must be a FlipboardActivity; it is kept for the touch-state calls in
        // onPageOffsetChange.
        activity = (FlipboardActivity) context;
        int itemSpacing = DisplayUtils.dpToPixels(0f, context);
        String indicatorStyle = null;

        float itemAspectRatio = 1f;
        float itemScale = 1f;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CarouselView);
            // Aspect ratio and scale are clamped to [0, 1], and both default to 1 when the
            // attribute is absent.
            itemAspectRatio = NumberUtil.clamp(a.getFloat(R.styleable.CarouselView_itemAspectRatio, 1), 0f, 1f);
            itemScale = NumberUtil.clamp(a.getFloat(R.styleable.CarouselView_itemScale, 1), 0f, 1f);
            itemSpacing = a.getDimensionPixelSize(R.styleable.CarouselView_itemSpacing, itemSpacing);
            indicatorStyle = a.getString(R.styleable.CarouselView_indicatorStyle);
            a.recycle();
        }

        this.itemAspectRatio = itemAspectRatio;
        this.itemScale = itemScale;
        setPadding(0, 0, 0, 0);

        viewPager = new SyncedViewPager(context);
        viewPager.setPageMargin(itemSpacing);
        viewPager.setOverScrollMode(OVER_SCROLL_NEVER);
        viewPager.setOnPageChangeListener(this);
        addView(viewPager);
        // An indicator exists only when an indicatorStyle attribute is given; its top margin
        // leaves room for a header.
        if (!TextUtils.isEmpty(indicatorStyle)) {
            indicator = new PageIndicator(context, indicatorStyle, this);
            MarginLayoutParams lp = new MarginLayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, getResources().getDimensionPixelSize(R.dimen.storyboard_header_space), 0, 0);
            addView(indicator, lp);
        }
        // Passing true draws pages in reverse order while CarouselPageTransformer shifts them.
        viewPager.setPageTransformer(true, new CarouselPageTransformer());
    }

    public void clearHeaderBackground() {
        if (header != null) {
            header.setBackground(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * show details about the section
     *
     * @param section - containing section object - has some meta data
     * @param item    - representing the storyboard itself. has headline
     */
    public void bindHeader(Section section, FeedItem item) {
        // An item with no title leaves the header untouched, or leaves it absent if it was never
        // bound.
        String headline = item.getTitle();
        if (TextUtils.isEmpty(headline)) {
            return;
        }

        String subtitle = null;
        FeedItemRenderHints feedItemRenderHints = item.groupRenderHints;
        if (feedItemRenderHints != null) {
            subtitle = feedItemRenderHints.subtitle;
        }

        // inflate header if necessary
        if (header == null) {
            // The header is inflated once and reused on later binds. Its top margin is removed
            // from the indicator because onLayout then places the indicator below the header.
            header = LayoutInflater.from(getContext()).inflate(R.layout.storyboard_header, this, false);
            addView(header);
            if (indicator != null) {
                MarginLayoutParams headerlp = ((MarginLayoutParams) indicator.getLayoutParams());
                headerlp.topMargin = 0;
            }
        }

        // populate controls
        FLTextView title = (FLTextView) header.findViewById(R.id.storyboard_carousel_title);
        FLTextView subtitleView = (FLTextView) header.findViewById(R.id.storyboard_carousel_subtitle);
        ImageView opt_out = (ImageView) header.findViewById(R.id.storyboard_carousel_header_opt_out);
        FLTextView pageCount = (FLTextView) header.findViewById(R.id.storyboard_carousel_page);

        // set data
        title.setText(headline);
        // Starts at "1 of n"; updateIndicators rewrites it during scrolling.
        pageCount.setText(StringFormatter.format(getContext().getString(R.string.page_count_m_of_n_format), 1, adapter.getCount()));

        RelativeLayout.LayoutParams pageCountLayoutParams = (RelativeLayout.LayoutParams) pageCount.getLayoutParams();
        int belowId;
        // are we showing the subtitle?
        if (TextUtils.isEmpty(subtitle)) {
            subtitleView.setVisibility(GONE);
            belowId = R.id.storyboard_carousel_title;
        } else {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(VISIBLE);
            belowId = R.id.storyboard_carousel_subtitle;
        }

        // handle opting out
        FeedSectionLink optOutSectionLink = item.getOptOutSectionLink();
        int rightOfId;
        if (optOutSectionLink != null) {
            opt_out.setVisibility(View.VISIBLE);
            opt_out.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    BoardActions.hideFranchise((FlipboardActivity) CarouselView.this.getContext(), section, item, optOutSectionLink, title.getText().toString());
                }
            });
            rightOfId = R.id.storyboard_carousel_header_opt_out;
        } else {
            opt_out.setVisibility(GONE);
            rightOfId = R.id.storyboard_carousel_right_spacer;
        }

        // The page count lines up with the bottom of the subtitle when one is shown and with the
        // title otherwise. It sits before the opt-out button, or before the spacer when there is
        // no opt-out.
        pageCountLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, belowId);
        pageCountLayoutParams.addRule(RelativeLayout.START_OF, rightOfId);

        // Kept so updateIndicators can tint these views; a non-null header is what lets tinting
        // run.
        this.titleView = title;
        this.subtitleView = subtitleView;
        this.optOutView = opt_out;
        this.pageCountView = pageCount;
    }

    public void linkViewPager(SyncedViewPager viewPager) {
        // Afterwards only the carousel's own pager has sync enabled, and the given pager is its
        // linked pager.
        this.viewPager.setViewPager(viewPager);
        this.viewPager.setSyncEnabled(true);
        viewPager.setSyncEnabled(false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        updateIndicators(position, positionOffset);

        if (indicator != null) {
            indicator.updatePosition(position, positionOffset);
        }

        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    /**
     * Sums the measured heights of the header and indicator plus the header-space dimension. The
     * float dimension is cut off by the compound assignment, so 120 + 20 + 16.5 gives 156.
     */
    public int getHeaderHeight() {
        int height = 0;
        if (header != null) {
            height += header.getMeasuredHeight();
        }
        if (indicator != null) {
            height += indicator.getMeasuredHeight();
        }
        height += getContext().getResources().getDimension(R.dimen.storyboard_header_space);
        return height;
    }

    /**
     * Counts the views currently instantiated by the pager, not the number of items.
     */
    public int getViewCount() {
        return adapter.getActiveViewCount();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }

        // The chevron shows and bounces only on the first page and is hidden on every other page.
        if (chevron != null) {
            if (position == 0) {
                startChevronAnimation();
            } else {
                chevron.setAnimation(null);
                chevron.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        // The value returned for the header becomes the indicator's top. The pager also starts at
        // 0, so the header and indicator are drawn over it.
        int bottom = MeasuredLayout.layoutAtTop(header, 0, 0, width, Gravity.CENTER);
        MeasuredLayout.layoutAtTop(indicator, bottom, 0, width, Gravity.CENTER);
        MeasuredLayout.layoutAtTop(viewPager, 0, 0, width, Gravity.CENTER);
        int mediumItemSpacing = getResources().getDimensionPixelSize(R.dimen.item_space_more);
        // The chevron is inset from the right edge by item_space_more and centred over the full
        // height.
        MeasuredLayout.layoutAtRight(chevron, width - mediumItemSpacing, 0, b - t, Gravity.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = MeasureSpec.getSize(heightMeasureSpec);
        measureChildWithZeroMargins(header, widthMeasureSpec, heightMeasureSpec);
        measureChildWithZeroMargins(chevron, widthMeasureSpec, heightMeasureSpec);

        int itemAreaHeight = h;
        if (indicator != null) {
            measureChildWithMargins(indicator, widthMeasureSpec, 0, heightMeasureSpec, 0);
            // Twice the indicator height is taken from the item area. With h = 1000 and a 30 px
            // indicator, the area is 940; a scale of 0.8 gives an item height of 752, and an
            // aspect ratio of 0.75 gives a width of 564.
            itemAreaHeight -= indicator.getMeasuredHeight() * 2;
        }

        itemHeight = (int) (itemAreaHeight * itemScale);
        itemWidth = (int) (itemHeight * itemAspectRatio);

        // The pager itself always fills the full width and height; only the items shrink.
        viewPager.measure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onPageOffsetChange(boolean active) {
        if (active) {
            // While the page is active, the activity's touch handling is switched off.
            activity.setTouchEnabledState(false, false);
        } else if (wasActive) {
            activity.restoreTouchState();
        }
        wasActive = active;
        return active;
    }

    /**
     * setViewAdapter must be called first, or setData throws. The indicator is reset to the first
     * page, and onPageSelected(0) runs the first-page chevron path.
     */
    public void setItems(List items) {
        adapter.setData(items);
        if (indicator != null) {
            indicator.setIndicatorCount(adapter.getCount());
            indicator.updatePosition(0, 0);
        }
        onPageSelected(0);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewAdapter(ItemViewAdapter adapter) {
        // The offscreen limit of 2 keeps up to two pages instantiated on each side of the current
        // one, so those positions have views for isDarkPage and getPageView.
        this.adapter.setItemViewAdapter(adapter);
        viewPager.setAdapter(this.adapter);
        viewPager.setOffscreenPageLimit(2);
    }

    public void addChevronView() {
        chevron = new ImageView(getContext());
        chevron.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_chevron, null));
        chevron.setLayoutParams(new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(chevron);
        startChevronAnimation();
    }

    public View getPageView(int position) {
        // Returns null for a position that is not instantiated right now.
        return adapter.getViewAt(position);
    }

    // a page counts as dark in the dark theme, when its item view reports loaded, or for video items
    public boolean isDarkPage(int position) {
        // The theme attribute is resolved again on every call, and this runs for each scroll
        // callback.
        boolean darkTheme = AndroidExtensions.resolveBooleanAttr(getContext(), R.attr.isDarkTheme, false);
        FeedItemView item = (FeedItemView) adapter.getViewAt(position);
        return darkTheme || item.isLoaded() || (item.getItem() != null && item.getItem().isVideo());
    }

    public void refreshAdapter(boolean needsRebind) {
        if (needsRebind) {
            // Setting the adapter again makes the pager drop and rebuild its pages before the
            // change notice.
            viewPager.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * getItemViewType selects the pool bucket; getItemView receives the pooled view for that type
     * as convertView.
     */
    public interface ItemViewAdapter<T> {
        int getItemViewType(T item, int index);

        View getItemView(T item, int index, View convertView, ViewGroup parent);
    }

    public interface CarouselItem {
        /**
         * setSize receives the itemWidth and itemHeight that were current when the page was
         * created; setOffset receives the transformer's page position.
         */
        void setSize(int width, int height);

        void setOffset(float offset);
    }

    class CarouselPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        private final List items = new ArrayList();
        private final ViewPool<Integer> viewPool = new ViewPool<>(10, 3);
        /**
         * Maps pager position to the view currently attached there; entries are added in
         * instantiateItem and removed in destroyItem.
         */
        private final SparseArray<View> activeViews = new SparseArray<>();
        private ItemViewAdapter viewAdapter;

        Object getItem(int index) {
            return items.get(index);
        }

        public View getViewAt(int position) {
            return activeViews.get(position);
        }

        public int getActiveViewCount() {
            return activeViews.size();
        }

        void setData(List data) {
            if (viewAdapter == null) {
                // Without an item view adapter there is no way to build pages, so the call fails
                // before items are replaced.
                throw new IllegalStateException("ViewAdapter not found! Must call setViewAdapter() first.");
            }
            items.clear();
            items.addAll(data);
            notifyDataSetChanged();
        }

        void setItemViewAdapter(ItemViewAdapter viewAdapter) {
            this.viewAdapter = viewAdapter;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            // Each page object is the view itself, as returned by instantiateItem.
            return view == object;
        }

        /**
         * The detached view goes back to the pool under its item's type, while that position is
         * still in items.
         */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            activeViews.remove(position);
            // After the item list has shrunk, a view whose position is gone is dropped instead of
            // being pooled, because its type can no longer be looked up.
            if (position < items.size()) {
                Object item = getItem(position);
                viewPool.put(viewAdapter.getItemViewType(item, position), object);
            }
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object item = getItem(position);
            // reuse a pooled view of the same type when one is available
            View oldView = viewPool.get(viewAdapter.getItemViewType(item, position), View.class);
            View v = viewAdapter.getItemView(item, position, oldView, container);
            // Size is set only here, so pages keep the item size from the measure pass before
            // their creation.
            if (v instanceof CarouselItem) {
                ((CarouselItem) v).setSize(itemWidth, itemHeight);
            }
            container.addView(v);
            activeViews.put(position, v);
            return v;
        }
    }

    class CarouselPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            if (page instanceof CarouselItem) {
                // The arithmetic is integer, so a page width of 1080 with item width 564 gives 516
                // × 2 / 3 = 344. A page at position 1 moves 344 px left and one at −1 moves 344 px
                // right, pulling the neighbours in toward the centre.
                float factor = (page.getWidth() - itemWidth) * 2 / 3;
                page.setTranslationX(-factor * position);
                ((CarouselItem) page).setOffset(position);
            }
        }
    }
}
