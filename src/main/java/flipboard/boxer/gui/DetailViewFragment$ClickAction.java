/*
 * Handles the debounced clicks from the detail view's header buttons, switching on the view id. Up
 * goes back and hides the soft keyboard. Flip shares the source URL if the user is signed in;
 * otherwise it opens LoginDialog and waits on the application bus for a sign-in event. Share opens
 * a text chooser and submits a share usage event. Flip and share also track the fragment's
 * matching ad metric when one is set.
 */
package flipboard.boxer.gui;

import android.content.Intent;
import android.view.View;

import com.squareup.otto.Subscribe;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.app.R;
import flipboard.boxer.network.FlintClient;
import flipboard.boxer.settings.FlipboardContentProvider;
import flipboard.boxer.util.FlipboardUtil;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.usage.UsageEvent.CommonEventData;
import flipboard.toolbox.usage.UsageEvent.EventAction;
import flipboard.toolbox.usage.UsageEvent.EventCategory;

import rx.functions.Action1;

class DetailViewFragment$ClickAction implements Action1 {
    /**
     * True from the moment this object registers on the bus until signInCompleted runs. It keeps
     * repeated flip taps from registering twice or opening a second login dialog.
     */
    private boolean signInPending;

    DetailViewFragment$ClickAction(DetailViewFragment fragment) {
        this.fragment = fragment;
    }

    final DetailViewFragment fragment;

    @Override
    public void call(Object view) {
        // The merged click stream emits only View objects, because each click is mapped to its
        // button, so this cast holds.
        this.handleClick((View) view);
    }

    public void handleClick(View view) {
        switch(view.getId()) {
            case R.id.up_button:
                this.fragment.getActivity().onBackPressed();
                AndroidUtil.hideSoftKeyboard(this.fragment.getActivity());
                break;
            case R.id.flip_button:
                // The signed-in check is made on every tap, so a user who signs in elsewhere goes
                // straight to sharing.
                if(FlipboardContentProvider.getCurrentUser().signedIn) {
                    FlipboardUtil.shareText(this.fragment.getActivity(), this.fragment.sourceUrl);
                } else if(!this.signInPending) {
                    // Registration happens before the dialog starts, so the SignInEvent it posts
                    // can reach signInCompleted.
                    BoxerApplication.instance.bus.register(this);
                    this.signInPending = true;
                    this.fragment.startActivity(new Intent(this.fragment.getActivity(), LoginDialog.class));
                }

                // The flip metric is tracked on every flip tap, whether it shared, opened sign-in,
                // or did nothing while sign-in was pending.
                if(this.fragment.adMetrics != null && this.fragment.adMetrics.flip != null) {
                    FlintClient.getInstance().getFdlClient().trackMetric(this.fragment.adMetrics.flip);
                }
                break;
            case R.id.share_button:
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                intent.putExtra("android.intent.extra.SUBJECT", this.fragment.item.title);
                intent.putExtra("android.intent.extra.TEXT", this.fragment.sourceUrl);
                intent.setType("text/plain");
                // The chooser title comes from a string resource; the subject is the item title
                // and the text is the source URL.
                this.fragment.startActivity(Intent.createChooser(intent, this.fragment.getResources().getText(R.string.share_this_article_with)));
                UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.share, UsageEvent.EventCategory.item);
                usageEvent.set(UsageEvent.CommonEventData.url, this.fragment.item.linkURL);
                usageEvent.set(UsageEvent.CommonEventData.item_type, this.fragment.item.type);
                // The partner id is added only when the item has a publisher; url and item_type
                // are always set.
                if(this.fragment.item.publisher != null) {
                    usageEvent.set(UsageEvent.CommonEventData.partner_id, this.fragment.item.publisher.id);
                }

                usageEvent.submit();
                if(this.fragment.adMetrics != null && this.fragment.adMetrics.share != null) {
                    FlintClient.getInstance().getFdlClient().trackMetric(this.fragment.adMetrics.share);
                }
                break;
            default:
                break;
        }

    }

    @Subscribe
    public void signInCompleted(LoginDialog.SignInEvent signInEvent) {
        // Only a successful sign-in triggers the share, and it shares the item's link URL rather
        // than sourceUrl.
        if(signInEvent.signedIn) {
            FlipboardUtil.shareText(this.fragment.getActivity(), this.fragment.item.linkURL);
        }

        // Unregistering and clearing the flag happen on success and on failure, so the next flip
        // tap can start sign-in again.
        BoxerApplication.instance.bus.unregister(this);
        this.signInPending = false;
    }
}
