/*
 * Shows a sign-out fragment built from four string extras of the launching intent: account id,
 * page key, title and section list item.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.drawer.SignOutFragment;

import flipboard.core.R;

public class ServiceListActivity extends FlipboardActivity {

    @Override
    public String getScreenName() {
        return "service_list";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_list);
        View fragmentContainer = findViewById(R.id.fragment_container);

        Intent intent = getIntent();
        String accountId = intent.getStringExtra("key_account_id");
        String pagekey = intent.getStringExtra("key_pagekey");
        String title = intent.getStringExtra("key_title");
        String sectionListItem = intent.getStringExtra("key_section_list_item");

        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing fragment, and adding another would stack a duplicate in the
        // container.
        if (savedInstanceState == null) {
            SignOutFragment fragment = SignOutFragment.newInstance(accountId, pagekey, title, sectionListItem);
            getSupportFragmentManager().beginTransaction().add(fragmentContainer.getId(), fragment, "SERVICE_LIST").commit();
        }
    }
}
