/*
 * An ImageView that stands in for a web-view page and passes its touches to that view, shifted up
 * by offsetY.
 */
package flipboard.eap.gui;

import android.view.MotionEvent;
import android.widget.ImageView;

public class PageView extends ImageView {
    private final FlipmagWebView webView;
    private int offsetY;

    public PageView(FlipmagWebView webView, int offsetY) {
        super(webView.getContext());
        this.webView = webView;
        this.offsetY = offsetY;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A copy is shifted and recycled, leaving the caller's event untouched.
        MotionEvent motionEvent = MotionEvent.obtain(event);
        motionEvent.setLocation(event.getX(), event.getY() - offsetY);
        boolean handled = webView.onTouchEvent(motionEvent);
        motionEvent.recycle();
        return handled;
    }
}
