package flipboard.model;

/** The header of the explore tab's "new" group: the content guide's switch ({@link GuideSwitch}) in place of a title. */
public class ContentDrawerListItemHeaderWithGuideSwitcher extends ContentDrawerListItemHeader {
    public final GuideSwitch guideSwitch;

    public ContentDrawerListItemHeaderWithGuideSwitcher(GuideSwitch guideSwitch) {
        super(null, null);
        this.guideSwitch = guideSwitch;
    }
}
