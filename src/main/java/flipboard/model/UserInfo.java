package flipboard.model;

import java.util.List;
import java.util.Map;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The reply to sign-in and userInfo calls: the user, the accounts and magazines, the synced state
 * and the experiments the user is in. Some replies nest the user under "userInfo".
 */
public class UserInfo extends FlipboardBaseResponse {
    public long userid;
    public UserInfo userInfo;
    public LoginDetails loginDetails;
    public Map<String, Object> experiments;
    public List<UserService> myServices;
    public List<Magazine> magazines;
    public UserState.State state;
    /** The user's statistics. */
    public Map<String, Object> userState;
    public boolean hasToc;
    public boolean privateProfile;
    public boolean apEligible;
    public boolean apEnabled;

    /** Why a sign-in failed, when it did. */
    public static class LoginDetails {
        public int error;
    }

    /** The user fields: the nested userInfo when the reply has one, else the reply itself. */
    public UserInfo get() {
        return userInfo != null ? userInfo : this;
    }

    /** True when the reply holds no user. */
    public boolean empty() {
        return userid == 0 && myServices == null;
    }

    /** The revisions of the user's synced state on the server. */
    public StateRevisions stateRevisions;

    public static class StateRevisions {
        public Long user;
    }
}
