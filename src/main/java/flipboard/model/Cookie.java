package flipboard.model;

/**
 * A cookie of a signed-in service account, set in the web views' cookie store for its domain.
 */
public class Cookie {
    public String name;
    public String value;
    public String domain;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getDomain() {
        return domain;
    }
}
