package flipboard.model;

/**
 * One group of the TV home (config's flipboardTvHomeContentsNoSub): the videos of the section
 * remoteid, or, without one, the content guide's entries under subhead.
 */
public class FlipboardTvContentGroup {
    public String remoteid;
    public String subhead;

    public String getRemoteId() {
        return remoteid;
    }

    public String getSubhead() {
        return subhead;
    }
}
