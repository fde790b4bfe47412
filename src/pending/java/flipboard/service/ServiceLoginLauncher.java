/*
 * Abstract helper for components that prepare a service login. openServiceLogin posts to the main
 * thread, takes the activity from the subclass and builds an Intent for ServiceLoginActivity
 * carrying the service name and a relogin origin marker. Nothing happens when the activity is null
 * or not resumed.
 */
package flipboard.service;

import android.content.Intent;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.ServiceLoginActivity;

import java.util.Map;

public abstract class ServiceLoginLauncher implements ItemSocialBar.ResultObserver<Map<String, Object>> {
    
    /**
     * May return null; openServiceLogin checks for that on the main thread, when its runnable
     * runs.
     */
    protected abstract FlipboardActivity getActivity();

    public void openServiceLogin(final String service, String refType) {
        FlipboardManager.getInstance2().runOnMain(new Runnable() {
           @Override
           public void run() {
               FlipboardActivity activity = getActivity();
               if (activity == null || !activity.isResumed()) {
                   return;
               }

               Intent intent = new Intent(activity, ServiceLoginActivity.class);
               intent.putExtra("service", service);
               intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
           }
        });
    }

}
