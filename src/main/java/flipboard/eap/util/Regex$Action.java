/*
 * Pairs a pattern's source text with the id that the caller wants reported for it.
 */
package flipboard.eap.util;

final class Regex$Action {
    String pattern;
    int actionId;

    Regex$Action(String pattern, int actionId) {
      this.pattern = pattern;
      this.actionId = actionId;
    }
}
