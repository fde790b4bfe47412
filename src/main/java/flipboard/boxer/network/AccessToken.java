/*
 * Token reply from the OAuth endpoints: Gson fills the exposed fields, and expiresAt is computed
 * locally in milliseconds.
 */
package flipboard.boxer.network;

import com.google.gson.annotations.Expose;

public class AccessToken {
    @Expose
    public String access_token;
    @Expose
    public String token_type;
    @Expose
    public long expires_in;
    @Expose
    public String refresh_token;
    @Expose
    public long uid;

    public long expiresAt;
}
