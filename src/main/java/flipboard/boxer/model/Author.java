/*
 * Author name and image URL, both fields marked @Expose for Gson.
 */
package flipboard.boxer.model;

import com.google.gson.annotations.Expose;

public class Author {
    @Expose
    public String name;
    @Expose
    public String imageURL;
}
