package flipboard.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The user's synced state: the sections of the table of contents, muted authors and domains,
 * hidden URLs and settings, at a revision. The server's reply to a put carries the new revision
 * and, for a new user, the user id.
 */
public class UserState extends FlipboardBaseResponse {
    public long userid;
    /** The revision a put is made against; in the reply, the revision the put produced. */
    public Integer revision;
    public State state;
    /** Counts the server keeps for the user (followers, flips, ...), as userInfo sends them. */
    public Map<String, Object> statistics;

    public static class State {
        public int revision;
        /** Set by the server when the state did not change since the revision asked about. */
        public boolean unmodified;
        public Data data;
    }

    public static class Data {
        public List<TocSection> tocSections = new ArrayList<>();
        public List<MutedAuthor> mutedAuthors = new ArrayList<>();
        public List<String> mutedSourceDomains = new ArrayList<>();
        public List<String> hiddenURLs = new ArrayList<>();
        public Map<String, Boolean> pushNotificationSettings;
        public String prominenceOverrideType;
        public String rateMeReply;

        public List<MutedAuthor> getMutedAuthors() {
            return mutedAuthors;
        }
    }

    public static class MutedAuthor {
        public String authorID;
        public String authorUsername;
        public String authorDisplayName;
        public String serviceName;

        boolean sameAuthor(MutedAuthor other) {
            if (serviceName != null && other.serviceName != null && !serviceName.equals(other.serviceName)) {
                return false;
            }
            return (authorID != null && authorID.equals(other.authorID))
                    || (authorUsername != null && authorUsername.equals(other.authorUsername));
        }
    }

    public UserState() {
    }

    /** The state a userInfo reply carries. */
    public UserState(UserInfo info) {
        success = info.success;
        errormessage = info.errormessage;
        userid = info.userid;
        state = info.state;
        statistics = info.userState;
    }

    /**
     * A state to put: everything of current but the sections, which the caller adds again in
     * order, made against current's revision.
     */
    public UserState(long userid, UserState current) {
        this.userid = userid;
        state = new State();
        state.data = new Data();
        if (current != null) {
            revision = current.getRevision();
            state.revision = revision;
            statistics = current.statistics;
            Data old = current.state != null ? current.state.data : null;
            if (old != null) {
                state.data.mutedAuthors = new ArrayList<>(old.mutedAuthors);
                state.data.mutedSourceDomains = new ArrayList<>(old.mutedSourceDomains);
                state.data.hiddenURLs = new ArrayList<>(old.hiddenURLs);
                state.data.pushNotificationSettings = old.pushNotificationSettings == null ? null : new HashMap<>(old.pushNotificationSettings);
                state.data.prominenceOverrideType = old.prominenceOverrideType;
                state.data.rateMeReply = old.rateMeReply;
            }
        }
    }

    /** The revision of the state held, else of the reply; -1 when there is neither. */
    public int getRevision() {
        if (state != null) return state.revision;
        return revision != null ? revision : -1;
    }

    /** True when the reply holds no state data. */
    public boolean empty() {
        return state == null || state.data == null;
    }

    private Data data() {
        if (state == null) state = new State();
        if (state.data == null) state.data = new Data();
        return state.data;
    }

    public void addSection(TocSection section) {
        data().tocSections.add(section);
    }

    public boolean isHiddenURL(String url) {
        return state != null && state.data != null && state.data.hiddenURLs.contains(url);
    }

    /** Hides the URL; false when it was hidden already. */
    public boolean addHiddenURL(String url) {
        if (isHiddenURL(url)) return false;
        data().hiddenURLs.add(url);
        return true;
    }

    public boolean isAuthorMuted(MutedAuthor author) {
        if (state == null || state.data == null) return false;
        for (MutedAuthor muted : state.data.mutedAuthors) {
            if (muted.sameAuthor(author)) return true;
        }
        return false;
    }

    /** Mutes the authors not muted yet; true when any was added. */
    public boolean muteAuthors(List<MutedAuthor> authors) {
        boolean changed = false;
        for (MutedAuthor author : authors) {
            if (!isAuthorMuted(author)) {
                data().mutedAuthors.add(author);
                changed = true;
            }
        }
        return changed;
    }

    /** Unmutes the authors; true when any was muted. */
    public boolean unmuteAuthors(List<MutedAuthor> authors) {
        if (state == null || state.data == null) return false;
        boolean changed = false;
        for (MutedAuthor author : authors) {
            for (int i = state.data.mutedAuthors.size(); --i >= 0; ) {
                if (state.data.mutedAuthors.get(i).sameAuthor(author)) {
                    state.data.mutedAuthors.remove(i);
                    changed = true;
                }
            }
        }
        return changed;
    }

    public Map<String, Boolean> getPushNotificationSettings() {
        return state == null || state.data == null ? null : state.data.pushNotificationSettings;
    }

    public void setPushNotificationSettings(Map<String, Boolean> settings) {
        data().pushNotificationSettings = settings;
    }
}
