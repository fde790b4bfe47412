package flipboard.boxer.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import flipboard.boxer.network.BoxerGsonConverter;
import flipboard.boxer.util.YouTubeUtil;
import flipboard.toolbox.JavaUtil;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class Item implements BoxerGsonConverter.SelfInitialized {

    public static final List<String> KNOWN_TYPES = JavaUtil.listOf("article", "status", "image", "video");

    @Expose public String service;
    @Expose public String type;
    @Expose public long dateCreated;
    @Expose public Publisher publisher;
    @Expose public String title;
    @Expose public String text;
    @Expose public String fullText;
    @Expose public String linkURL;
    @Expose public Image image;
    @Expose public Topic topic;
    @Expose public List<Topic> subtopics = Collections.emptyList();
    @Expose public Author author;
    @Expose public Video video;
    @Expose public AlternateLinkUrls alternateLinkUrls;
    public String youTubeId;  // Derived from the `video` field or linkURL in `init()`

    public boolean isArticle() {
        return "article".equals(type);
    }

    /**
     * Returns true if the item conforms to the minimum necessary attributes in the model.
     */
    public boolean isValid() {
        // A valid item has a known type, a video for video items, a title for articles, at least a
        // title, text or image, and a link.
        boolean valid = KNOWN_TYPES.contains(type);
        valid &= !"video".equals(type) || video != null;
        valid &= !isArticle() || !TextUtils.isEmpty(title);
        valid &= !TextUtils.isEmpty(title) || !TextUtils.isEmpty(getText()) || image != null;
        valid &= !TextUtils.isEmpty(linkURL);
        return valid;
    }

    /**
     * Returns the full text if present, otherwise the text.
     */
    public String getText() {
        return fullText != null ? fullText : text;
    }

    /**
     * Derives the YouTube id of a valid video item.
     */
    public void init() {
        // youTubeId stays null for invalid and non-video items. Here video is non-null, because
        // isValid requires it for video items.
        if (!isValid()) {
            return;
        }
        if ("video".equals(type)) {
            // linkURL is tried first, then the video's own URL.
            youTubeId = YouTubeUtil.extractVideoId(linkURL);
            if (youTubeId == null) {
                youTubeId = YouTubeUtil.extractVideoId(video.url);
            }
        }
    }
}
