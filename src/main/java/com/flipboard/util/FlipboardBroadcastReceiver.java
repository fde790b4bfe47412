package com.flipboard.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.flipboard.data.Request;

/**
 * Broadcast receiver
 *
 */
public class FlipboardBroadcastReceiver extends BroadcastReceiver {

    // Latest values received from the broadcast, shared across receiver instances
    public static String accessToken;
    public static String refreshToken;
    public static String serviceName;
    public static boolean logout;

    public static void clearServiceName() {
        serviceName = null;
    }

    /**
     * Receives the OAuth tokens that the client app broadcasts when it logs
     * in or out, and keeps them in memory.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // 1. Read OAuth tokens from broadcast
        String apiToken = intent.getStringExtra("sstream.api.access.token");
        String refreshToken = intent.getStringExtra("sstream.api.refresh.token");

        // synchronize only when both tokens broadcasted are not null
        if (apiToken != null && refreshToken != null) {
            // 2. Read service name and api action from broadcast
            serviceName = intent.getStringExtra("service_name");
            Integer loggedIn = intent.getIntExtra("sstream.api.action.id", 1);

            // 3. update the static variable of current logout status
            logout = loggedIn == 0 ? true : false;

            Log.main.info("FDL: Receive broadcast [API_SERVICE: " + serviceName + "],  [API_LOGOUT: " + logout + "]");
            Log.main.info("FDL: Receive broadcast api token is " + Log.mask(6, apiToken));
            Log.main.info("FDL: Receive broadcast api refreshToken is " + Log.mask(6, refreshToken));

            // clear accessToken and refreshToken if a user logs out from the client app
            if (logout && (serviceName == null || serviceName.equals("flipboard"))) {
                Log.main.info("FDL: Received logout broadcast from the app, clear token");
                accessToken = null;
                FlipboardBroadcastReceiver.refreshToken = null;
            } else {
                Log.main.info("FDL: Received api access token, update tokens in memory");
                accessToken = apiToken;
                FlipboardBroadcastReceiver.refreshToken = refreshToken;
            }

            if(Request.getInstance() != null) {
                Log.main.info("FDL: Update the Request instance with api tokens from the broadcast");
                Request.getInstance().applyBroadcast();
            }
        } else {
            Log.main.info("FDL: Receive broadcast and drop it. Either apiToken or refresh token is null");
        }
    }

}
