package flipboard.model;

import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * An image as the server sends it: up to four sizes of the same picture, the original pixel size,
 * the point to keep in view when cropping and the dominant colors.
 */
public class Image {
    /** Longest side in pixels each size is made for. */
    public static final int SMALL_MAX = 240;
    public static final int MEDIUM_MAX = 640;
    public static final int LARGE_MAX = 1280;
    private static final float DEFAULT_FOCUS_X = 0.5f;
    private static final float DEFAULT_FOCUS_Y = 0.5f;

    public String smallURL;
    public String mediumURL;
    public String largeURL;
    public String xlargeURL;
    /** For a video's poster: the URL of the video it stands for. */
    public String videoURL;
    /** Who the picture is credited to, and the page it was taken from. */
    public String attribution;
    public String sourceURL;
    public int original_width;
    public int original_height;
    /** Hex colors ("#rrggbb" or "rrggbb") as the server lists them. */
    public List<String> colors;
    /** Focus point in relative coordinates (0..1). */
    public List<Float> focusPoint;
    /** True for animated images (GIF); those are never still. */
    public boolean animated;
    /** A drawing or chart rather than a photo: shown whole, never cropped. */
    public boolean graphic;
    /** Set by the server for images that must be shown whole. */
    public boolean noCrop;
    /** The server allows saving this image to the device. */
    public boolean canSaveImage;
    /** Filled in by ad loaders that already hold the picture. */
    public transient Drawable drawable;

    public Image() {
    }

    public Image(String smallURL, String mediumURL) {
        this(smallURL, mediumURL, null);
    }

    public Image(String smallURL, String mediumURL, String largeURL) {
        this.smallURL = smallURL;
        this.mediumURL = mediumURL;
        this.largeURL = largeURL;
    }

    /** Whether the image has an address to load it from. */
    public boolean hasValidUrl() {
        String url = getLargestAvailableUrl();
        return url != null && !url.trim().isEmpty();
    }

    public String getMediumURL() {
        return mediumURL;
    }

    public String getLargestAvailableUrl() {
        return xlargeURL != null ? xlargeURL : largeURL != null ? largeURL : mediumURL != null ? mediumURL : smallURL;
    }

    public String getSmallestAvailableUrl() {
        return smallURL != null ? smallURL : mediumURL != null ? mediumURL : largeURL != null ? largeURL : xlargeURL;
    }

    public boolean isGraphic() {
        return graphic;
    }

    /** True when the image must be shown whole: a graphic, or one the server marks so. */
    public boolean noCrop() {
        return noCrop || graphic;
    }

    public boolean getCanSaveImage() {
        return canSaveImage;
    }

    public boolean isStill() {
        return !animated;
    }

    public PointF getFocus() {
        if (focusPoint != null && focusPoint.size() >= 2) {
            return new PointF(focusPoint.get(0), focusPoint.get(1));
        }
        return new PointF(DEFAULT_FOCUS_X, DEFAULT_FOCUS_Y);
    }

    /** The color a tile with this image takes behind its text: the image's first dominant color, or null. */
    public Integer getBackgroundColorHint() {
        int[] parsed = getDominantColors();
        return parsed.length > 0 ? parsed[0] : null;
    }

    /** The colors parsed to ARGB ints; entries that are no hex color are skipped. */
    public int[] getDominantColors() {
        if (colors == null) return new int[0];
        int[] parsed = new int[colors.size()];
        int n = 0;
        for (String color : colors) {
            if (color == null) continue;
            String hex = color.startsWith("#") ? color.substring(1) : color;
            try {
                long rgb = Long.parseLong(hex, 16);
                parsed[n++] = hex.length() <= 6 ? (int) (0xFF000000L | rgb) : (int) rgb;
            } catch (NumberFormatException ignored) {
                // not a color
            }
        }
        return Arrays.copyOf(parsed, n);
    }

    /** Width over height of the original; 0 when the size is unknown. */
    public float aspectRatio() {
        return original_width > 0 && original_height > 0 ? (float) original_width / original_height : 0f;
    }

    /**
     * The smallest size that still covers the longer side asked for, else the largest there is.
     * Sizes not sent are skipped.
     */
    public String getBestFitUrl(int width, int height) {
        int longest = Math.max(width, height);
        if (smallURL != null && longest <= SMALL_MAX) return smallURL;
        if (mediumURL != null && longest <= MEDIUM_MAX) return mediumURL;
        if (largeURL != null && longest <= LARGE_MAX) return largeURL;
        return getLargestAvailableUrl();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Image)) return false;
        Image other = (Image) o;
        return Objects.equals(smallURL, other.smallURL) && Objects.equals(mediumURL, other.mediumURL)
                && Objects.equals(largeURL, other.largeURL) && Objects.equals(xlargeURL, other.xlargeURL)
                && original_width == other.original_width && original_height == other.original_height;
    }

    @Override
    public int hashCode() {
        return Objects.hash(smallURL, mediumURL, largeURL, xlargeURL, original_width, original_height);
    }
}
