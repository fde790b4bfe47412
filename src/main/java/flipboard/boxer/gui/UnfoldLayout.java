package flipboard.boxer.gui;

import android.content.Context;
import android.util.AttributeSet;

/** The older feed's root that opens an item from the line tapped: the feed shrinks towards that line (the fold). */
public class UnfoldLayout extends SlideLayout {

    public UnfoldLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFoldCenter(int y) {
        if (baseWrapper != null) {
            baseWrapper.setPivotY(y);
        }
    }
}
