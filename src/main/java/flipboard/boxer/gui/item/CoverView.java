package flipboard.boxer.gui.item;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.gui.OffsetLayout;
import flipboard.boxer.gui.ProfileActivity;
import flipboard.boxer.gui.image.BoxerImageView;
import flipboard.boxer.gui.section.BoxerAttributionView;
import flipboard.boxer.model.Item;
import flipboard.boxer.settings.ReadStateManager;

/**
 * The older feed's cover: the briefing's top story over the whole width, under the briefing's own bar (its logo and
 * overflow, which opens the reader's topics). It collapses with the scroll (its offset) and says when the device is
 * offline.
 */
public class CoverView extends OffsetLayout {
    BoxerAttributionView coverAttribution;
    View coverOverlay;
    BoxerImageView coverImage;
    ViewGroup topBar;
    View coverLogo;
    TextView coverHeading;
    TextView coverSubheading;
    View coverOverflow;
    View noNetworkText;

    private Item item;

    public CoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The reader's topics (the topic grid). */
    public static void openProfile(Context context) {
        context.startActivity(new Intent(context, ProfileActivity.class));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        coverOverflow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile(getContext());
            }
        });
        refreshNetworkState();
    }

    public void setItem(Item item) {
        this.item = item;
        coverHeading.setText(item.title);
        if (item.image != null && item.image.url != null) {
            coverImage.setImage(item.image, true);
            coverImage.setVisibility(View.VISIBLE);
        } else {
            coverImage.setVisibility(View.GONE);
        }
        coverAttribution.getPublisherTextView().setText(item.publisher != null ? item.publisher.name : null);
        setItemReadState(ReadStateManager.getItemState(item));
    }

    public Item getItem() {
        return item;
    }

    /** Where a tap on the cover opens the item from: the bottom of its picture, in window coordinates. */
    public int getSplitLocation() {
        int[] location = new int[2];
        coverImage.getLocationInWindow(location);
        return location[1] + coverImage.getHeight();
    }

    /** A cover already read is dimmed. */
    public void setItemReadState(ReadStateManager.ItemState state) {
        coverOverlay.setVisibility(state == ReadStateManager.ItemState.READ ? View.VISIBLE : View.GONE);
    }

    /** Shows the offline note while the device has no network. */
    public void refreshNetworkState() {
        noNetworkText.setVisibility(BoxerApplication.instance.isOnline() ? View.GONE : View.VISIBLE);
    }
}
