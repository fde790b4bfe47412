package flipboard.service;

import java.util.Map;

/**
 * The answer to a like or unlike of an item (Flap.likeItem): the server's reply, its error, or a
 * request to sign in to the item's service again.
 */
public interface LikeCallback extends Flap.ResultCallback<Map<String, Object>> {
    void onRelogin(String service, String message);
}
