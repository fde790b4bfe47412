/*
 * Maps each click emission, which carries no useful value, to the fixed view it was built for, so
 * the merged stream tells which button fired.
 */
package flipboard.boxer.gui;

import android.view.View;

import rx.functions.Func1;

class DetailViewFragment$ClickToView implements Func1 {
    DetailViewFragment$ClickToView(DetailViewFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    final DetailViewFragment fragment;
    final View view;

    public View toView(Void aVoid) {
        return this.view;
    }

    @Override
    public Object call(Object value) {
        return this.toView((Void) value);
    }
}
