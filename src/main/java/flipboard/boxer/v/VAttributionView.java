/*
 * An attribution row that shows an item's publisher name, how long ago the item was created, and a
 * read-state indicator. The onDark attribute is read in the constructor, and the row inflates and
 * binds its own children in onFinishInflate. There it also fixes the text colors for light or dark
 * backgrounds, once for the view's lifetime. No constructor takes only a Context, so the view is
 * built from attributes such as XML, and setItem must follow inflation.
 */
package flipboard.boxer.v;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.boxer.app.R;
import flipboard.boxer.gui.item.ItemViewHolder;
import flipboard.boxer.model.Item;
import flipboard.boxer.settings.ReadStateManager;

import java.util.Date;

public class VAttributionView extends LinearLayout {

    @BindView(R.id.publisher) TextView publisher;
    @BindView(R.id.timestamp) TextView timestamp;
    @BindView(R.id.read_state) ImageView readState;

    /**
     * Read once from the onDark attribute and used only when inflation finishes; changing it
     * afterwards would not recolor the text.
     */
    private boolean onDark = false;

    public VAttributionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setupAttrs(attrs);
    }

    public VAttributionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        setupAttrs(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VAttributionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOrientation(HORIZONTAL);
        setupAttrs(attrs);
    }

    private void setupAttrs(AttributeSet attrs) {
        // Zero for both default style arguments means only the attributes in attrs and the theme
        // supply the value; the finally block recycles the array even if the read throws.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.VAttributionView,
                0, 0
        );

        try {
            onDark = a.getBoolean(R.styleable.VAttributionView_onDark, false);
        } finally {
            a.recycle();
        }
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        inflate(getContext(), R.layout.v_attribution, this);
        new VAttributionView$$ViewBinder<VAttributionView>().bind(this, this);
        // White is used on dark backgrounds; on light ones, the publisher is medium gray and the
        // timestamp is the lighter gray.
        publisher.setTextColor(getResources().getColor(onDark ? R.color.text_white : R.color.text_medium_gray));
        timestamp.setTextColor(getResources().getColor(onDark ? R.color.text_white : R.color.text_light_gray));
    }

    public void setItem(Item item) {
        publisher.setText(item.publisher.name);

        // The difference is in milliseconds, as Date.getTime returns: if now is 1,000,000 and
        // dateCreated is 940,000, 60,000 is passed to the formatter.
        long elapsedTime = new Date().getTime() - item.dateCreated;
        CharSequence timestampText = ItemViewHolder.formatRelativeTime(elapsedTime);
        timestamp.setText(timestampText);

        // NORMAL clears the indicator so a reused row does not keep the previous item's image; a
        // state matching none of the three cases leaves the image as it was.
        switch (ReadStateManager.getItemState(item)) {
            case NEW:
                readState.setImageResource(R.drawable.attribution_indicator_new);
                break;
            case READ:
                readState.setImageResource(R.drawable.attribution_indicator_read);
                break;
            case NORMAL:
                readState.setImageDrawable(null);
                break;
        }
    }
}
