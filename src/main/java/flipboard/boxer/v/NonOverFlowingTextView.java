/*
 * A TextView that, on each size change, sets its line count to the number of whole lines that fit
 * its new height. The text therefore never lays out more lines than the view can show.
 */
package flipboard.boxer.v;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that limits its line count to the lines that fit its height,
 * so the text does not overflow.
 */
public class NonOverFlowingTextView extends TextView {
    public NonOverFlowingTextView(Context context) {
        super(context);
    }

    public NonOverFlowingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonOverFlowingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NonOverFlowingTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Integer division drops any partial line: a height of 100 with a line height of 30 gives
        // 3 lines, and the last 10 pixels stay empty.
        int lineCount = h / getLineHeight();
        // A height below one line gives 0, and in that case the current line setting is kept
        // rather than set to zero lines.
        if (lineCount > 0) {
            setLines(lineCount);
        }
    }
}
