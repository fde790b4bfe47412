package flipboard.gui;

import android.view.View;
import android.widget.AdapterView;

/**
 * An item-selected listener whose callbacks do nothing until a subclass overrides the one it needs.
 */
public abstract class SimpleOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
