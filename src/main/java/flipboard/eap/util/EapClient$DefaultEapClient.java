/*
 * Default client: tablet status comes from the flip_is_tablet boolean resource, tablet layout is
 * used exactly when the device is a tablet, and no user agent is supplied.
 */
package flipboard.eap.util;

import android.content.Context;

import flipboard.eap.R;

public class EapClient$DefaultEapClient implements EapClient {

        @Override public boolean isTablet(Context context) {
            return context.getResources().getBoolean(R.bool.flip_is_tablet);
        }

        @Override public boolean isTabletLayout(Context context) {
            return isTablet(context);
        }

        @Override public String getUserAgent() {
            return null;
        }
    }
