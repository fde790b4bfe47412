/*
 * A plain result holder with a success flag, a code, a time, an Ad and an error message.
 */
package flipboard.boxer.model;

import flipboard.model.Ad;

public class FlintResponse {
    public boolean success;
    public int code;
    public long time;
    public Ad ad;
    public String errormessage;
}
