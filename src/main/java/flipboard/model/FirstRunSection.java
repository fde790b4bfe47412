package flipboard.model;

/** A section the first-launch configuration adds for a new user. */
public class FirstRunSection {
    public String remoteid;
    public String title;
    public String feedType;
    public String service;
}
