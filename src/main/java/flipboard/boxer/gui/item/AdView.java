package flipboard.boxer.gui.item;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The older feed's ad row. As the list scrolls it checks how much of it shows: half of it on screen starts the
 * impression, and leaving the screen ends it.
 */
public class AdView extends LinearLayout {
    private AdView$OnImpressionListener onImpressionListener;
    private boolean impressionStarted;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnImpressionListener(AdView$OnImpressionListener listener) {
        onImpressionListener = listener;
        impressionStarted = false;
    }

    /** Called on each scroll while the row is in the list. */
    public void checkImpression() {
        if (onImpressionListener == null || getHeight() == 0) {
            return;
        }
        Rect visible = new Rect();
        boolean shown = getLocalVisibleRect(visible) && visible.height() * 2 >= getHeight();
        if (shown && !impressionStarted) {
            impressionStarted = true;
            onImpressionListener.onImpressionStart();
        } else if (!shown && impressionStarted && !getLocalVisibleRect(visible)) {
            impressionStarted = false;
            onImpressionListener.onImpressionEnd();
        }
    }
}
