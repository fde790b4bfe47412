/*
 * Fills the left and right page containers of a PageWrapper. Both are required, so a layout that
 * lacks either one fails to bind.
 */
package flipboard.boxer.v;

import android.view.View;

import butterknife.internal.Utils;

import android.widget.FrameLayout;

import flipboard.boxer.app.R;

public class PageWrapper$$ViewBinder<T extends PageWrapper> {

    public void bind(T target, View source) {
        target.leftPage = Utils.findRequiredViewAsType(source, R.id.left_page, "field 'leftPage'", FrameLayout.class);
        target.rightPage = Utils.findRequiredViewAsType(source, R.id.right_page, "field 'rightPage'", FrameLayout.class);
    }

    public void unbind(T target) {
        target.leftPage = null;
        target.rightPage = null;
    }
}
