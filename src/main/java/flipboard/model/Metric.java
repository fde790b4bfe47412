package flipboard.model;

/**
 * One count shown on a profile or magazine header: its type ("followers", "magazineCount", ...),
 * the number and the server's display form of it.
 */
public class Metric {
    public String type;
    /** The count as the server formats it, e.g. "1.2K". */
    public String value;
    public long raw;
    public String displayName;

    public Metric() {
    }

    public Metric(String type, String value, long raw, String displayName) {
        this.type = type;
        this.value = value;
        this.raw = raw;
        this.displayName = displayName;
    }

    /** A metric of this type not yet counted: zero until the server's value comes. */
    public Metric(String type) {
        this.type = type;
        this.value = "0";
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    /** The label to show beside the value: the server's name for it, else its type. */
    public String toLabel() {
        return displayName != null ? displayName : type;
    }
}
