/*
 * A horizontal row that holds a left and a right page container. Each constructor sets the
 * orientation to horizontal after the superclass reads the XML attributes, so the row stays
 * horizontal even if the layout asks for another orientation. The containers are bound only in
 * onFinishInflate, so leftPage and rightPage are null before inflation finishes.
 */
package flipboard.boxer.v;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.boxer.app.R;

/**
 * A two-up view showing two pages side-by-side.
 */
public class PageWrapper extends LinearLayout {

    @BindView(R.id.left_page) FrameLayout leftPage;
    @BindView(R.id.right_page) FrameLayout rightPage;

    public PageWrapper(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public PageWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public PageWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PageWrapper(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOrientation(HORIZONTAL);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding waits until this point because the container children exist only once inflation
        // is complete.
        new PageWrapper$$ViewBinder<PageWrapper>().bind(this, this);
    }

}
