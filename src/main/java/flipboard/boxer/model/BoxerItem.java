package flipboard.boxer.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import flipboard.model.BoxerImage;

public class BoxerItem {
    @Expose
    public String type;
    @Expose
    public String service;
    @Expose
    public String title;
    @Expose
    public String text;
    @Expose
    public String fullText;
    @Expose
    public String flipboardSocialId;
    /**
     * Primitive long, so a missing value reads as 0 rather than null.
     */
    @Expose
    public long dateCreated;
    @Expose
    public String linkURL;
    @Expose
    public Author author;
    @Expose
    public Publisher publisher;
    @Expose
    public Topic topic;
    @Expose
    public BoxerImage image;

    @Deprecated
    public BoxerItem() {}

    /**
     * Shown only with a link, a topic (the feed sorts by it) and something to show: a title, a
     * text or an image.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(linkURL) && topic != null
                && (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(getText()) || image != null);
    }

    public String getText() {
        // Prefers the full body and falls back to the short text; null when both are absent.
        return fullText != null ? fullText : text;
    }
}
