/*
 * Immutable-in-practice value key pairing a url with an image: equals and hashCode both use
 * exactly these two public fields, so changing either after use as a map key loses the entry.
 * equals expects both non-null.
 */
package app.key;

import flipboard.model.Image;

import java.util.Arrays;

/**
 * Key made of a url and an image.
 */

public class ImageKey {
    public String url;
    public Image image;

    public ImageKey(String url, Image image) {
        this.url = url;
        this.image = image;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImageKey imageKey = (ImageKey) o;
        return url.equals(imageKey.url) && image.equals(imageKey.image);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{url, image});
    }
}
