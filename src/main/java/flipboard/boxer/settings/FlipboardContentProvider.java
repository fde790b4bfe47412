/*
 * Reads the signed-in user's profile from an external content provider. The provider is located by
 * trying a fixed list of authority URIs. One ContentProviderClient and the URI it was found for
 * are cached in static fields. The acquire, release and query methods synchronize on the class.
 * connect only warms that cache, release drops it, and getCurrentUser queries through it.
 */
package flipboard.boxer.settings;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.model.User;

public class FlipboardContentProvider {
    private static ContentProviderClient client;
    private static Uri contentUri;

    /**
     * Tried in this order, and the first URI that yields a client is kept. Entries containing
     * "china" are skipped unless BoxerApplication.isChinaConfig() returns true.
     */
    private static final String[] userUris = {
            "content://flipboard.auth.china.internal.debug/user",
            "content://flipboard.auth.china.internal/user",
            "content://flipboard.auth.china/user",
            "content://flipboard.auth.internal.debug/user",
            "content://flipboard.auth.internal/user",
            "content://flipboard.auth/user",
    };

    private static synchronized ContentProviderClient acquireClient() {
        if (client != null) {
            return client;
        }

        boolean internationalFlipboard = BoxerApplication.isChinaConfig();

        for (String uriStr : userUris) {
            // When the config flag is true all six URIs are candidates. Otherwise only the three
            // without "china" are.
            if (internationalFlipboard || !uriStr.contains("china")) {
                Uri uri = Uri.parse(uriStr);
                client = BoxerApplication.instance.getContentResolver().acquireContentProviderClient(uri);
                if (client != null) {
                    contentUri = uri;
                    return client;
                }
            }
        }

        // A failed lookup caches nothing, so every later call walks the whole list again.
        Log.w("boxer", "Failed to acquire content provider from Flipboard");
        return null;
    }

    public static void connect() {
        acquireClient();
    }

    public static synchronized void release() {
        if (client != null) {
            client.release();
            client = null;
            contentUri = null;
        }
    }

    /**
     * Always returns a User. It stays at its defaults, with signedIn unset, when no client is
     * found, no row comes back or the query throws. Exceptions are printed and swallowed.
     */
    public static synchronized User getCurrentUser() {
        ContentProviderClient client = acquireClient();
        User user = new User();
        if (client != null) {
            Cursor cursor = null;
            try {
                cursor = client.query(contentUri, null, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    // Only the first row is read
                    cursor.moveToFirst();
                    // Column positions are fixed: 0 is username, 1 is display name, 2 is avatar
                    // and 3 is magazine count. Columns 4 to 6 (uid, access token, refresh token)
                    // are read only when the cursor has more than four columns.
                    String username = cursor.getString(0);
                    String name = cursor.getString(1);
                    // Falls back to the username when the provider has no display name.
                    user.name = name == null ? username : name;
                    user.avatar = cursor.getString(2);
                    user.signedIn = true;
                    user.numberOfMagazines = cursor.getInt(3);

                    if (cursor.getColumnCount() > 4) {
                        user.uid = cursor.getInt(4);
                        user.accessToken = cursor.getString(5);
                        user.refreshToken = cursor.getString(6);
                    }

                    cursor.close();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return user;
    }
}
