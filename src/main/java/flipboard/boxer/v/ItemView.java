/*
 * A clickable card that shows one Item: its title, and, where the inflated layout has them, its
 * excerpt, image, topic tag and attribution row. PageView takes each card from a pool, runs
 * ItemView$$ViewBinder on it and then calls bindItem. The fields are therefore null until that
 * binder runs, and only title must be present. Each optional part is filled only when its view
 * exists, so the same class serves every layout variant that PageView.pickLayout can choose.
 */
package flipboard.boxer.v;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;

import flipboard.boxer.app.R;
import flipboard.boxer.gui.TopicTag;
import flipboard.boxer.gui.image.FadingNetworkImageView;
import flipboard.boxer.model.Item;

public class ItemView extends FrameLayout {

    @BindView(R.id.title) TextView title;
    @BindView(R.id.excerpt) TextView excerpt;
    @BindView(R.id.image) FadingNetworkImageView image;
    @BindView(R.id.topic_tag) TopicTag topicTag;
    @BindView(R.id.attribution) VAttributionView attributionView;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Every constructor sets the same black ripple drawable as the foreground, so touch
        // feedback draws over the whole card whichever layout was inflated.
        setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ripple_black, null));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ripple_black, null));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ItemView(Context context) {
        super(context);
        setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ripple_black, null));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ripple_black, null));
    }

    /**
     * Binds item-specific data to this ItemView.
     * @param item a reference to the model which this View is "being bound to".
     * @param showTopic a boolean indicating whether the view should show which topic tag this item has
     */
    public void bindItem(Item item, boolean showTopic) {
        // title has no null check because the binder treats it as required; an item layout without
        // it fails during binding, before this call.
        title.setText(item.title);

        if (excerpt != null) {
            excerpt.setText(item.getText());
        }

        if (image != null) {
            image.setBackgroundColor(getResources().getColor(R.color.text_light_gray));
            // Alpha 75 of 255 is about 29% black laid over the image to darken it.
            image.setColorFilter(Color.argb(75, 0, 0, 0));
            // Clearing the URL drops any image left from an earlier item, since this view may have
            // come from the pool still holding one.
            image.setImageUrl(null, null);
            ViewTreeObserver vto = getViewTreeObserver();
            // The listener is given this view and the item, and it is registered on the view tree
            // observer after the image has been reset to the gray background.
            vto.addOnGlobalLayoutListener(new ItemLayoutListener(this, item));
        }

        if (topicTag != null) {
            // PageView passes its isBriefing flag here, so the tag is shown only on the page whose
            // topic id is "briefing" and is hidden otherwise.
            if (showTopic) {
                topicTag.setVisibility(View.VISIBLE);
                topicTag.bindItem(item, true);
            } else {
                topicTag.setVisibility(View.GONE);
            }
        }

        if (attributionView != null) {
            attributionView.setItem(item);
        }
    }

}
