/*
 * A state of the pattern automaton, used both for the NFA built by parsing and for the DFA built
 * by compile. Action is the 1-based position of the accepting pattern, and 0 means the state does
 * not accept. Closure holds NFA state indexes. During compile it first holds the epsilon closure
 * and then the NFA states a DFA state stands for, and compile clears it at the end.
 */
package flipboard.eap.util;

import java.util.ArrayList;
import java.util.BitSet;

final class Regex$State {
    int index;
    int action;
    ArrayList<Regex$Edge> edges;
    BitSet closure;

    Regex$State(int index) {
      this.index = index;
    }

    Regex$State(int index, int action) {
      this.index = index;
      this.action = action;
    }

    void addEdge(Regex$Edge edge) {
      if (edges == null)
        edges = new ArrayList<Regex$Edge>();
      edges.add(edge);
    }

    /**
     * Reuses an existing edge to the same target, so the DFA gets one character edge per target.
     * Compile calls this before addSetEdge for a state, so any edge found here is still
     * non-negated.
     */
    void addCharEdge(Regex$State target, int c) {
      if (edges == null)
        edges = new ArrayList<Regex$Edge>();
      for (int i = edges.size(); i-- > 0;) {
        Regex$Edge edge = edges.get(i);
        if (edge.target == target) {
          edge.chars.set(c);
          return;
        }
      }
      BitSet chars = new BitSet();
      chars.set(c);
      edges.add(new Regex$Edge(target, false, chars));
    }

    /**
     * Makes the edge to target match every character outside chars, and takes ownership of chars.
     * A positive edge to the same target has its characters removed from the excluded set so they
     * still match; for example, positive {a} merged with excluded {a,b} gives negated {b}, which
     * matches 'a' and anything but 'b'.
     */
    void addSetEdge(Regex$State target, BitSet chars) {
      if (edges == null)
        edges = new ArrayList<Regex$Edge>();
      for (int i = edges.size(); i-- > 0;) {
        Regex$Edge edge = edges.get(i);
        if (edge.target == target) {
          if (edge.negated)
            edge.chars.and(chars);
          else {
            edge.negated = true;
            chars.andNot(edge.chars);
            edge.chars = chars;
          }
          return;
        }
      }
      edges.add(new Regex$Edge(target, true, chars));
    }

    /**
     * Scans edges from last to first and returns the target of the first edge that matches, or
     * null when none matches.
     */
    Regex$State step(int c) {
      if (edges == null)
        return null;
      for (int i = edges.size(); i-- > 0;)
        if (edges.get(i).matches(c))
          return edges.get(i).target;
      return null;
    }

    /**
     * Unions the closures reached on c. It is used on NFA states, whose closures are already
     * computed.
     */
    void collectOn(int c, BitSet result) {
      if (edges == null)
        return;
      for (int i = edges.size(); i-- > 0;)
        edges.get(i).addTargetIfMatches(c, result);
    }

    /**
     * Gathers the targets reachable on characters that no set in the current DFA state names.
     */
    void collectFree(BitSet result) {
      if (edges == null)
        return;
      for (int i = edges.size(); i-- > 0;)
        edges.get(i).addIfNegated(result);
    }

    /**
     * Depth-first epsilon closure. A closure that is already computed is reused whole. The state's
     * own bit in result doubles as the visited mark, so the epsilon loops made by '*' terminate.
     */
    void collectClosure(BitSet result) {
      if (closure != null)
        result.or(closure);
      else {
        if (result.get(index))
          return;
        result.set(index);
        if (edges == null)
          return;
        for (int i = edges.size(); i-- > 0;)
          edges.get(i).collectEpsilon(result);
      }
    }

    // true if the state accepts or has at least one character edge
    boolean isSignificant() {
      if (action != 0)
        return true;
      if (edges == null)
        return false;
      for (int i = edges.size(); i-- > 0;)
        if (edges.get(i).chars != null)
          return true;
      return false;
    }

    /**
     * Splits the characters named by set edges by whether the edge is negated, and skips epsilon
     * edges.
     */
    void collectEdges(BitSet positive, BitSet negative) {
      if (edges == null)
        return;
      for (int i = edges.size(); i-- > 0;) {
        Regex$Edge edge = edges.get(i);
        if (edge.chars == null)
          continue;
        if (edge.negated)
          negative.or(edge.chars);
        else
          positive.or(edge.chars);
      }
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      // Prints the index, the action in angle brackets, the closure members in braces, and then
      // each edge.
      sb.append(index + ":");
      if (action != 0)
        sb.append(" <" + action + ">");
      else
        sb.append("    ");
      if (closure != null) {
        sb.append(" {");
        int n = 0;
        for (int j = 0, len = closure.length(); j < len; j++)
          if (closure.get(j)) {
            if (n++ > 0)
              sb.append(",");
            sb.append(j);
          }
        sb.append("}");
      }
      if (edges != null)
        for (int i = 0; i < edges.size(); i++)
          sb.append(' ').append(edges.get(i));
      return sb.toString();
    }
}
