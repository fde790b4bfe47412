package flipboard.model;

/** A content guide edition: a language and locale with its display name. */
public class ConfigEdition {
    public String displayName;
    public String language;
    public String locale;
    /** Set by the server on the edition the user's guide is in. */
    public boolean currentEdition;
}
