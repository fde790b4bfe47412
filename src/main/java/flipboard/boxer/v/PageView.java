/*
 * A page of one to three item cards under a topic header. After inflation, the binder fills the
 * slot fields, and a null slot 2 or slot 3 marks a layout with fewer items. bindPage chooses a
 * layout for each filled slot with pickLayout. It takes a card of that layout from ViewPool, binds
 * the card and attaches it to the slot. It also stores the layout id, so that recycleViews can
 * later detach each card and return it to the pool under the same key.
 */
package flipboard.boxer.v;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.boxer.app.R;
import flipboard.boxer.model.Item;

import app.util2.ViewPool;

/**
 * Shows a page of up to three items below a topic header.
 */
public class PageView extends FrameLayout {

    @BindView(R.id.topic_header) TopicHeader topicHeader;
    @BindView(R.id.item_space_1) ViewGroup itemViewSpace1;
    @BindView(R.id.item_space_2) ViewGroup itemViewSpace2;
    @BindView(R.id.item_space_3) ViewGroup itemViewSpace3;

    /**
     * The page most recently given to bindPage, returned by getPage.
     */
    Page page;
    /**
     * Pool keys of the cards now in slots 1 to 3, kept so that recycleViews returns each card
     * under the layout id it was taken with.
     */
    private int layoutId1;
    private int layoutId2;
    private int layoutId3;

    public PageView(Context context) {
        super(context);
    }

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        // The slot fields are filled here, after the layout's children exist; every method below
        // depends on them.
        new PageView$$ViewBinder<PageView>().bind(this, this);
    }

    /**
     * Binds page-specific data to this PageView.
     *
     * @param page a reference to the model which this View is "being bound to".
     * @param showTopic pass in whether the topic header should be visible.
     * @param centerTopic pass in whether the topic header should be center-aligned
     * @param isExpandable pass in whether this page can be expanded; shows the arrow and settings buttons.
     * @param itemClickListener pass in a handler for clicks on the items within this page.
     */
    public void bindPage(Page page, boolean showTopic, boolean centerTopic, boolean isExpandable, ItemClickListener itemClickListener) {
        // page.items must hold at least one item, and one more for each optional slot the layout
        // has; otherwise get throws IndexOutOfBoundsException.
        this.page = page;
        boolean isBriefing = page.topic.id.equals("briefing");
        // Whether the first item has an image is passed to the header as its onDark flag, choosing
        // white rather than black text and icons.
        boolean hasHeaderImage = page.items.get(0).image != null;

        topicHeader.bindTopic(page.topic, hasHeaderImage, centerTopic);
        topicHeader.topicTitle.setVisibility(showTopic ? VISIBLE : GONE);
        topicHeader.topicDivider.setVisibility(showTopic ? VISIBLE : GONE);
        // The arrow and settings buttons appear only when the topic is shown and the page can
        // expand; showTopic false hides the whole header row.
        topicHeader.arrow.setVisibility(showTopic && isExpandable ? VISIBLE : GONE);
        topicHeader.settings.setVisibility(showTopic && isExpandable ? VISIBLE : GONE);
        topicHeader.topicTitle.setGravity(centerTopic ? Gravity.CENTER_HORIZONTAL : Gravity.START);

        final Item item1 = page.items.get(0);
        layoutId1 = pickLayout(item1, 0, showTopic);
        // The card is taken unattached (last argument false) and added by hand, so that each slot
        // holds exactly one child at index 0, which recycleViews relies on.
        ItemView itemView1 = (ItemView) ViewPool.getInstance().getView(getContext(), layoutId1, itemViewSpace1, false);
        itemViewSpace1.addView(itemView1);

        // The binder runs on every bind because a pooled card may be new or reused; either way its
        // fields are looked up again in its own hierarchy.
        new ItemView$$ViewBinder<ItemView>().bind(itemView1, itemView1);
        // isBriefing is passed as bindItem's showTopic, so topic tags appear on cards only on the
        // briefing page.
        itemView1.bindItem(item1, isBriefing);
        itemView1.setOnClickListener(new PageItemClickListener(this, itemClickListener, item1, itemView1, isExpandable));

        // A layout that has slot 2 needs a second item, and the same holds for slot 3 and a third
        // item.
        if (itemViewSpace2 != null) {
            final Item item2 = page.items.get(1);
            layoutId2 = pickLayout(item2, 1, showTopic);
            ItemView itemView2 = (ItemView) ViewPool.getInstance().getView(getContext(), layoutId2, itemViewSpace2, false);
            itemViewSpace2.addView(itemView2);
            new ItemView$$ViewBinder<ItemView>().bind(itemView2, itemView2);
            itemView2.bindItem(item2, isBriefing);
            itemView2.setOnClickListener(new PageItemClickListener(this, itemClickListener, item2, itemView2, isExpandable));
        }

        if (itemViewSpace3 != null) {
            final Item item3 = page.items.get(2);
            layoutId3 = pickLayout(item3, 2, showTopic);
            ItemView itemView3 = (ItemView) ViewPool.getInstance().getView(getContext(), layoutId3, itemViewSpace3, false);
            itemViewSpace3.addView(itemView3);
            new ItemView$$ViewBinder<ItemView>().bind(itemView3, itemView3);
            itemView3.bindItem(item3, isBriefing);
            itemView3.setOnClickListener(new PageItemClickListener(this, itemClickListener, item3, itemView3, isExpandable));
        }
    }

    /**
     * Picks one of the item layouts by slot count, position and content. A layout with only slot 1
     * uses a full-page variant. Position 0 uses a top variant; with an image, text and a title of
     * at most 65 characters it picks image_excerpt_top, or image_excerpt_top_inset when showTopic
     * is false, while a 70-character title gives image_title_top. Positions 1 and 2 in a
     * three-slot layout use small variants. Position 1 in a two-slot layout uses bottom variants:
     * an image without text gives image_title, and text alone gives title_excerpt_bottom.
     */
    private int pickLayout(Item item, int position, boolean showTopic) {
        boolean hasImage = item.image != null;
        boolean hasText = item.getText() != null;
        boolean bigTitle = item.title.length() > 65;
        if (hasText && item.getText().length() > 120) {
        }
        boolean onlyItem = itemViewSpace2 == null;
        boolean topItem = position == 0;
        // simple is true only for a lower card on a three-slot page; on a two-slot page the second
        // card takes a bottom layout instead.
        boolean simple = position > 0 && itemViewSpace3 != null;

        return onlyItem ?
                (hasImage ?
                        R.layout.v_item_view_image_full_page :
                        hasText ?
                                R.layout.v_item_view_title_excerpt_full_page :
                                R.layout.v_item_view_title_full_page) :
                topItem ?
                        (hasImage ?
                                hasText && !bigTitle ?
                                        showTopic ?
                                                R.layout.v_item_view_image_excerpt_top :
                                                R.layout.v_item_view_image_excerpt_top_inset :
                                        R.layout.v_item_view_image_title_top :
                                hasText ?
                                        R.layout.v_item_view_title_excerpt_top :
                                        R.layout.v_item_view_title_top) :
                        simple ?
                                (hasImage ?
                                        R.layout.v_item_view_image_excerpt_small :
                                        hasText ?
                                                R.layout.v_item_view_title_excerpt_small :
                                                R.layout.v_item_view_title_small) :
                                hasImage ?
                                        hasText ?
                                                R.layout.v_item_view_image_excerpt_bottom :
                                                R.layout.v_item_view_image_title :
                                        hasText ?
                                                R.layout.v_item_view_title_excerpt_bottom :
                                                R.layout.v_item_view_title_bottom;
    }

    public Page getPage() {
        return page;
    }

    /**
     * bindPage must have run first, since each slot's child and stored layout id come from it.
     * Each bindPage should be followed by recycleViews before the next bind, because only child 0
     * of each slot is returned to the pool. The card is detached before it is recycled so that it
     * has no parent when the pool hands it out again.
     */
    public void recycleViews() {
        ItemView itemView1 = (ItemView) itemViewSpace1.getChildAt(0);
        itemViewSpace1.removeAllViews();
        ViewPool.getInstance().recycleView(layoutId1, itemView1);

        if (itemViewSpace2 != null) {
            ItemView itemView2 = (ItemView) itemViewSpace2.getChildAt(0);
            itemViewSpace2.removeAllViews();
            ViewPool.getInstance().recycleView(layoutId2, itemView2);
        }

        if (itemViewSpace3 != null) {
            ItemView itemView3 = (ItemView) itemViewSpace3.getChildAt(0);
            itemViewSpace3.removeAllViews();
            ViewPool.getInstance().recycleView(layoutId3, itemView3);
        }
    }
}
