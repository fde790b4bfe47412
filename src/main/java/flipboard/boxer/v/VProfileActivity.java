/*
 * Reuses the parent profile screen unchanged except that, once the parent's onCreate has built the
 * views, the view with id stub is hidden.
 */
package flipboard.boxer.v;

import android.os.Bundle;
import android.view.View;

import flipboard.boxer.app.R;
import flipboard.boxer.gui.ProfileActivity;

public class VProfileActivity extends ProfileActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.stub).setVisibility(View.GONE);
    }
}
