package flipboard.model;

import java.util.List;

/** The content guide: the sections to explore, grouped. */
public class ConfigContentGuide {
    public List<ConfigSection> sections;
    /** The languages and locales the guide is offered in. */
    public List<ConfigEdition> editions;
}
