/*
 * Activity with one button that opens a download destination for an app and then closes itself.
 * The click reads an optional campaign extra and passes it to openFlipboardDownload, which
 * LoginDialog also calls.
 */
package flipboard.boxer.gui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.app.R;

public class InstallFlipboardDialog extends BoxerActivity {
    @BindView(R.id.install_flipboard)
    Button installFlipboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_install_flipboard);
        ButterKnife.bind(this);

        installFlipboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String campaign = getIntent().getStringExtra("extra_campaign");
                // A missing or empty extra falls back to the default campaign name.
                if (TextUtils.isEmpty(campaign)) {
                    campaign = "briefing_end_card";
                }

                openFlipboardDownload(InstallFlipboardDialog.this, BoxerApplication.isChinaConfig(), campaign);
                finish();
            }
        });
    }

    /**
     * Builds a view intent. When isChinaConfig is true it uses a fixed web URL; otherwise it uses
     * a market URI whose referrer carries the campaign, appended without escaping.
     */
    public static void openFlipboardDownload(Context context, boolean isChinaConfig, String campaign) {
        String mediaTarget = (isChinaConfig ? "https://upgrade.example/a/upgradecn"
                : "market://details?id=flipboard.app" + "&referrer=utm_source%3Dbriefing%26utm_campaign%3D" + campaign);

        Uri uri = Uri.parse(mediaTarget);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets a context that is not an activity start the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // When nothing can handle the URI, the launch is skipped instead of startActivity throwing
        // ActivityNotFoundException.
        boolean intentIsAvailable = intent.resolveActivityInfo(context.getPackageManager(), 0) != null;

        if (intentIsAvailable) {
            context.startActivity(intent);
        }
    }
}
