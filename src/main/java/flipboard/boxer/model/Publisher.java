/*
 * Publisher data with an id, name, feed and image URL, each marked @Expose for Gson.
 */
package flipboard.boxer.model;

import com.google.gson.annotations.Expose;

public class Publisher {
    @Expose
    public String id;
    @Expose
    public String name;
    @Expose
    public String feed;
    @Expose
    public String imageURL;
}
