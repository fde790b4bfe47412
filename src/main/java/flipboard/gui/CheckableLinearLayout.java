/*
 * CheckableLinearLayout reports and changes its checked state through a child with id checkbox,
 * found once inflation finishes.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import flipboard.core.R;

public class CheckableLinearLayout extends LinearLayout implements Checkable {
    private Checkable checkbox;

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return checkbox.isChecked();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This lookup happens only after inflation, so the Checkable methods need an inflated
        // layout that holds that child.
        checkbox = (Checkable) findViewById(R.id.checkbox);
    }

    @Override
    public void setChecked(boolean checked) {
        checkbox.setChecked(checked);
    }

    @Override
    public void toggle() {
        checkbox.toggle();
    }
}
