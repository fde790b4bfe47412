/*
 * A transition of the pattern automaton that leads to a target state. With no character set it is
 * an epsilon move. Otherwise it matches characters in the set, or characters outside it when
 * negated. Regex$State uses these edges to build closures, to step through the automaton and to
 * print it.
 */
package flipboard.eap.util;

import java.util.BitSet;

final class Regex$Edge {
    Regex$State target;
    boolean negated;
    BitSet chars;

    Regex$Edge(Regex$State target) {
      this.target = target;
    }

    Regex$Edge(Regex$State target, boolean negated, BitSet chars) {
      this.target = target;
      this.negated = negated;
      this.chars = chars;
    }

    /**
     * An epsilon edge never matches. A negated edge matches when the bit for c is clear.
     */
    boolean matches(int c) {
      return chars != null && negated ^ chars.get(c);
    }

    /**
     * Adds the target's whole precomputed closure, so closure must already be set on the target,
     * as compile does for the NFA states.
     */
    void addTargetIfMatches(int c, BitSet result) {
      if (matches(c))
        result.or(target.closure);
    }

    /**
     * Only a negated edge can match a character that no set names, so only those targets are added
     * here.
     */
    void addIfNegated(BitSet result) {
      if (negated)
        result.or(target.closure);
    }

    void collectEpsilon(BitSet result) {
      if (chars == null)
        target.collectClosure(result);
    }

    String escapeChar(int c) {
      switch (c) {
      case '\n':
        return "\\n";
      case '\r':
        return "\\r";
      case '\f':
        return "\\f";
      case '\t':
        return "\\t";
      case '-':
        return "\\-";
      case '[':
        return "\\[";
      case ']':
        return "\\]";
      default:
        // Other control characters print as a backslash followed by their decimal code.
        if (c < ' ')
          return "\\" + c;
        else if (c > 255)
          return "\\u" + String.format("%04x", c);
        else
          return String.valueOf((char) c);
      }
    }

    String describeSet(BitSet chars) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0, n = chars.length(); i < n; i++) {
        if (chars.get(i)) {
          int j = i;
          // Extends j over the run of consecutive set bits. A two-member run prints both
          // characters and a longer run prints as a range; for example, bits 'a' through 'c' give
          // "a-c".
          while (j + 1 < n && chars.get(j + 1))
            j++;
          if (i < j) {
            if (i + 1 == j)
              sb.append(escapeChar(i) + escapeChar(j));
            else
              sb.append(escapeChar(i) + "-" + escapeChar(j));
          } else
            sb.append(escapeChar(i));
          i = j;
        }
      }
      return sb.toString();
    }

    @Override
    public String toString() {
      if (chars == null)
        return "*:" + target.index;
      else
        return (negated ? "[^" : "[") + describeSet(chars) + "]:" + target.index;
    }
}
