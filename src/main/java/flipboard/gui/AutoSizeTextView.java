package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view whose size its parent may shrink to fit the room it has (as {@link SectionTitleView} does with a
 * title that is too wide).
 */
public class AutoSizeTextView extends AppCompatTextView implements FLTextIntf {

    public AutoSizeTextView(Context context) {
        super(context);
    }

    public AutoSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the size the parent worked out for the text, in the given unit. */
    public void setAutoTextSize(int unit, float size) {
        setTextSize(unit, size);
    }
}
