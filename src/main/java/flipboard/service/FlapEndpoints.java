/*
 * Keeps a fixed set of API paths in one static field, for membership checks elsewhere in the
 * package.
 */
package flipboard.service;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The paths of the main API that the older client {@link Flap} sends requests to.
 */
final class FlapEndpoints {
    /**
     * A HashSet of exact strings: a path matches only when it equals an entry, with the leading
     * slash, the version prefix and no query string.
     */
    static final Set<String> endpoints = new HashSet<>(Arrays.asList(
            "/v1/curator/createMagazine", "/v1/curator/destroyMagazine", "/v1/curator/editMagazine",
            "/v1/curator/removeContributor", "/v1/flipboard/login", "/v1/flipboard/loginWithToken",
            "/v1/flipboard/removeService", "/v1/flipboard/updateAccountProfile", "/v1/flipboard/uploadImage",
            "/v1/social/like", "/v1/social/unlike", "/v1/social/read", "/v1/social/unread",
            "/v1/social/commentary", "/v1/social/destroy", "/v1/social/reserveURL", "/v1/social/save",
            "/v1/social/sectionSearch", "/v1/social/share", "/v1/social/suggestedFollows",
            "/v1/social/suggestedFollowsFromEmail", "/v1/users/getApiToken", "/v1/users/xauthLogin"));

    /**
     * Private, so the class cannot be instantiated; it only carries the static set.
     */
    private FlapEndpoints() {
    }
}
