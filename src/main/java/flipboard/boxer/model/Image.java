package flipboard.boxer.model;

import android.graphics.Point;
import android.graphics.PointF;

import com.google.gson.annotations.Expose;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class Image {
    private static final PointF DEFAULT_FOCUS = new PointF(0.5f, 0.3f);

    @Expose public String url;
    @Expose public boolean graphic;
    @Expose public long width, height;
    @Expose public long refWidth, refHeight;
    @Expose public Point focus;
    @Expose public List<Image> alternates = Collections.emptyList();

    /**
     * Returns the best matching image URL for the displayed size.
     * @param desiredWidth the width of the view in pixels
     * @param desiredHeight the height of the view in pixels
     */
    public String bestUrlForSize(int desiredWidth, int desiredHeight) {
        Image bestImage = this;
        // Steps down to smaller alternates, each smaller than the current pick in both sides and
        // above 75% of the desired size. For example, desired 400x300 gives floors of 300x225.
        // Base 1000x750 with alternates 800x600, 500x375 and 280x210 yields 500x375.
        for (Image v : alternates) {
            if ((v.width < bestImage.width && v.height < bestImage.height) &&
                    (v.width > desiredWidth * 0.75 && v.height > desiredHeight * 0.75)) {
                bestImage = v;
            }
        }
        return bestImage.url;
    }

    public PointF getRelativeFocus() {
        // Focus is given in reference pixels, so (300,100) on 600x400 gives (0.5, 0.25). The
        // shared default must not be modified.
        return (focus == null || refHeight <= 0 || refWidth <= 0) ?
                DEFAULT_FOCUS :
                new PointF((float) focus.x / refWidth, (float) focus.y / refHeight);
    }

    /**
     * Returns the image with the biggest dimensions from the set of alternates.
     */
    public Image biggest() {
        Image biggest = this;
        for (Image v : alternates) {
            if ((v.width > biggest.width && v.height > biggest.height)) {
                biggest = v;
            }
        }
        return biggest;
    }
}
