package flipboard.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A page layout: the areas items fill, as fractions (0..1) of the page, for landscape and, where
 * the area differs, for portrait.
 */
public class SectionPageTemplate {
    public String name;
    public List<Area> areas = Collections.emptyList();

    /** One item's place on the page. */
    public static class Area {
        public float x;
        public float y;
        public float width;
        public float height;
        /** The place in portrait; null when the area is the same in both orientations. */
        public Frame portrait;
        /** The item's image bleeds to the page's edges. */
        public boolean fullBleedLandscape;
        public boolean fullBleedPortrait;
        /** False for an area that holds no item in portrait. */
        public boolean inPortrait = true;

        public float getX(boolean isPortrait) {
            return isPortrait && portrait != null ? portrait.x : x;
        }

        public float getY(boolean isPortrait) {
            return isPortrait && portrait != null ? portrait.y : y;
        }

        public float getWidth(boolean isPortrait) {
            return isPortrait && portrait != null ? portrait.width : width;
        }

        public float getHeight(boolean isPortrait) {
            return isPortrait && portrait != null ? portrait.height : height;
        }
    }

    /** A rectangle in fractions of the page. */
    public static class Frame {
        public float x;
        public float y;
        public float width;
        public float height;
    }

    /** The areas laid out in the orientation, in order. */
    public List<Area> getAreas(boolean isPortrait) {
        if (!isPortrait) return areas;
        List<Area> shown = new ArrayList<>(areas.size());
        for (Area area : areas) {
            if (area.inPortrait) shown.add(area);
        }
        return shown;
    }

    /** How many items a page with this template holds. */
    public int getNumberOfItems() {
        return areas.size();
    }
}
