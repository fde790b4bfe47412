/*
 * Holds a background image and a list of name and url pairs for linked topics; linkedTopics starts
 * as an empty list rather than null.
 */
package flipboard.boxer.model;

import com.google.gson.annotations.Expose;

import flipboard.model.BoxerImage;

import java.util.Collections;
import java.util.List;

public class EndCard {

    @Expose
    public BoxerImage backgroundImage;

    @Expose
    public List<LinkedTopic> linkedTopics = Collections.emptyList();

    public static class LinkedTopic {
        @Expose
        public String name;

        @Expose
        public String url;
    }
}
