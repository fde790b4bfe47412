/*
 * Hosts a profile fragment under a white toolbar with a divider, passing this activity's intent
 * extras to the fragment as its arguments.
 */
package flipboard.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import flipboard.core.R;
import flipboard.gui.actionbar.FLToolbar;

public class ProfileActivity extends FlipboardActivity {
    @Override
    public String getScreenName() {
        return "profile";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBottomSheetEnabled(true);
        setContentView(R.layout.fragment_container_with_toolbar);

        FLToolbar toolbar = (FLToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.profile);
        toolbar.setBackgroundColor(Color.WHITE);
        toolbar.setDividerEnabled(true);

        View view = findViewById(R.id.fragment_container);
        Fragment fragment = new ProfileFragment();
        // The extras are forwarded as they are, so the fragment reads the same keys the caller put
        // on the intent.
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().add(view.getId(),
                fragment, "PROFILE").commit();
    }
}
