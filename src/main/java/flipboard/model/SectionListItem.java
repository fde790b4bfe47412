package flipboard.model;

import java.util.List;

/**
 * A row of a connected service's page of sections: a section to open ("feed"), or a folder of such
 * rows, whose children come with it or, with a page key, from the next page.
 */
public class SectionListItem extends TocSection implements ContentDrawerListItem {
    public String type;
    public String pageKey;
    public List<SectionListItem> children;

    public String getService() {
        return service;
    }

    @Override
    public int getItemType() {
        return "folder".equals(type) ? TYPE_FOLDER : TYPE_SECTION;
    }

    @Override
    public List<SectionListItem> getChildren() {
        return children;
    }
}
