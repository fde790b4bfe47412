/*
 * Dispatches taps on the detail screen's header buttons by view id. Sharing opens a chooser for
 * the article and then logs a share usage event.
 */
package flipboard.boxer.v;

import android.content.Intent;
import android.view.View;

import flipboard.boxer.app.R;
import flipboard.boxer.gui.LoginDialog;
import flipboard.boxer.settings.FlipboardContentProvider;
import flipboard.boxer.util.FlipboardUtil;
import flipboard.toolbox.usage.UsageEvent;

/**
 * The article headers' buttons: up leaves the article, flip hands its address to the companion app (asking to
 * sign in first), share offers it to another app.
 */
class DetailClickListener implements View.OnClickListener {
    private final VDetailActivity activity;

    DetailClickListener(VDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // A view id that matches none of the three buttons is ignored.
        int id = v.getId();
        if (id == R.id.up_button) {
            activity.onBackPressed();
        } else if (id == R.id.flip_button) {
            // Flipping needs a signed-in user. Otherwise only the login dialog opens, and the
            // reader must tap again after signing in.
            if (FlipboardContentProvider.getCurrentUser().signedIn) {
                FlipboardUtil.shareText(activity, activity.sourceUrl);
            } else {
                activity.startActivity(new Intent(activity, LoginDialog.class));
            }
        } else if (id == R.id.share_button) {
            share(activity);
        }
    }

    /**
     * Reads activity.item and activity.sourceUrl, so both must be set before this is called. The
     * title becomes the subject and the source address becomes the text.
     */
    static void share(VDetailActivity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_SUBJECT, activity.item.title)
                .putExtra(Intent.EXTRA_TEXT, activity.sourceUrl)
                .setType("text/plain");
        activity.startActivity(Intent.createChooser(intent, activity.getResources().getText(R.string.share_this_article_with)));
        // The event records the item's linkURL and type, not sourceUrl. It is submitted right
        // after the chooser starts, whether or not the reader picks an app.
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.share, UsageEvent.EventCategory.item);
        event.set(UsageEvent.CommonEventData.url, activity.item.linkURL);
        event.set(UsageEvent.CommonEventData.item_type, activity.item.type);
        event.submit();
    }
}
