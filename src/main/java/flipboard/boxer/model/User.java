/*
 * Plain holder for a user's display data, id, sign-in flag and tokens.
 */
package flipboard.boxer.model;

public class User {
    public String avatar;
    public String name;
    public int uid;
    public boolean signedIn;
    public String accessToken;
    public String refreshToken;
    public int numberOfMagazines;
}
