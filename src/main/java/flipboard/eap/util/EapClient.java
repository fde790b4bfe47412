/*
 * Lets the host app supply tablet detection and a user agent.
 */
package flipboard.eap.util;

import android.content.Context;

public interface EapClient {

    public String getUserAgent();

    public boolean isTablet(Context context);

    public boolean isTabletLayout(Context context);
}
