/*
 * Builds a lexer automaton from several patterns. addPattern parses each pattern into NFA states
 * that hang off state 0 by epsilon edges and end in an accept state tagged with the pattern's
 * 1-based position. compile then turns the NFA into a DFA by subset construction and replaces the
 * states list with it. Characters 1 and 2 stand for start and end of line; '^' and '$' produce
 * them, and Tokenizer feeds them at line breaks. Patterns must be added before compile. When
 * several patterns accept in one DFA state, the one added first wins.
 */
package flipboard.eap.util;

import android.util.Log;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;

public final class Regex {
  ArrayList<Regex$State> states;
  ArrayList<Regex$Action> actions;
  boolean compiled;

  /**
   * A state's index equals its list position, and the closure bitsets rely on that.
   */
  Regex$State newState() {
    Regex$State s = new Regex$State(states.size());
    states.add(s);
    return s;
  }

  /**
   * Recursive descent over the reader. s0 is the current tail and prev is the entry of the last
   * atom, so postfix operators can loop over it or skip it. Each atom adds prev by an epsilon edge
   * from s0, then a fresh s0 reached from prev by a character edge. Parsing returns at ')' for a
   * group or at end of input, linking the tail to end.
   */
  void parseRegex(Reader reader, Regex$State start, Regex$State end) throws IOException {
    Regex$State prev = null;
    Regex$State s0 = newState();
    // Each branch starts at a fresh state so that '|' can start another branch from start.
    start.addEdge(new Regex$Edge(s0));
    int c = reader.read();
    // '^' anchors only when it is the first character of a pattern or of a group.
    if (c == '^') {
      BitSet b = new BitSet();
      b.set(1); // start-of-line marker
      prev = newState();
      s0.addEdge(new Regex$Edge(prev));
      s0 = newState();
      prev.addEdge(new Regex$Edge(s0, false, b));
      c = reader.read();
    }
    while (c >= 0) {
      switch (c) {
      // The group's entry prev and exit s0 wrap the nested call, so a following '*', '+' or '?'
      // applies to the whole group.
      case '(': {
        prev = newState();
        s0.addEdge(new Regex$Edge(prev));
        s0 = newState();
        parseRegex(reader, prev, s0);
        break;
      }
      case ')': {
        s0.addEdge(new Regex$Edge(end));
        return;
      }
      // The back edge s0 to prev allows repetition and the forward edge prev to s0 allows zero
      // occurrences; for example, "a*" loops around the single 'a' edge.
      case '*': {
        if (prev == null)
          throw new IllegalArgumentException("invalid regex at *");
        s0.addEdge(new Regex$Edge(prev));
        prev.addEdge(new Regex$Edge(s0));
        break;
      }
      case '+': {
        if (prev == null)
          throw new IllegalArgumentException("invalid regex at +");
        s0.addEdge(new Regex$Edge(prev));
        break;
      }
      case '?': {
        if (prev == null)
          throw new IllegalArgumentException("invalid regex at ?");
        prev.addEdge(new Regex$Edge(s0));
        break;
      }
      // Closes the current branch into end and starts a new one from start. prev is cleared, so an
      // operator right after '|' throws.
      case '|': {
        s0.addEdge(new Regex$Edge(end));
        prev = null;
        s0 = newState();
        start.addEdge(new Regex$Edge(s0));
        break;
      }
      case '$': {
        BitSet b = new BitSet();
        b.set(2); // end-of-line marker
        prev = newState();
        s0.addEdge(new Regex$Edge(prev));
        s0 = newState();
        prev.addEdge(new Regex$Edge(s0, false, b));

        // '$' must be the last character; anything after it, including ')', throws.
        int c2 = reader.read();
        if (c2 >= 0)
          throw new IllegalArgumentException("stuff after $");
        break;
      }
      case '.': {
        prev = newState();
        s0.addEdge(new Regex$Edge(prev));
        s0 = newState();
        // any character except newline and the line markers
        BitSet b = new BitSet();
        b.set('\n');
        b.set(1);
        b.set(2);
        prev.addEdge(new Regex$Edge(s0, true, b));
        break;
      }
      case '[': {
        BitSet b = new BitSet();
        int c2 = reader.read();
        boolean negated = (c2 == '^');
        if (negated) {
          c2 = reader.read();
          // A negated class also excludes both line markers, so it never consumes them.
          b.set(1); // start-of-line marker
          b.set(2); // end-of-line marker
        }
        int lastc = -1;
        while (c2 >= 0 && c2 != ']') {
          // A '-' after a character forms a range up to the next character read, so "a-c" sets 'a'
          // through 'c'. A leading or trailing '-' is literal. Resetting lastc makes a '-' right
          // after a range literal too.
          if (c2 == '-' && lastc != -1) {
            int c3 = reader.read();
            if (c3 == ']') {
              b.set('-');
              break;
            }
            // A reversed range, or end of input after '-', sets nothing.
            for (int i = lastc; i <= c3; i++)
              b.set(i);
            c2 = -1;
          } else {
            // Other escaped characters stand for themselves; for example, "\]" adds ']' without
            // closing the class.
            if (c2 == '\\') {
              c2 = reader.read();
              switch (c2) {
              case 'r':
                c2 = '\r';
                break;
              case 'n':
                c2 = '\n';
                break;
              case 't':
                c2 = '\t';
                break;
              case 'f':
                c2 = '\f';
                break;
              }
            }
            b.set(c2);
          }
          lastc = c2;
          c2 = reader.read();
        }
        prev = newState();
        s0.addEdge(new Regex$Edge(prev));
        s0 = newState();
        prev.addEdge(new Regex$Edge(s0, negated, b));
        break;
      }
      case '\\': {
        BitSet b = new BitSet();
        int c2 = reader.read();
        switch (c2) {
        case 'r':
          c2 = '\r';
          break;
        case 'n':
          c2 = '\n';
          break;
        case 't':
          c2 = '\t';
          break;
        case 'f':
          c2 = '\f';
          break;
        }
        b.set(c2);
        prev = newState();
        s0.addEdge(new Regex$Edge(prev));
        s0 = newState();
        prev.addEdge(new Regex$Edge(s0, false, b));
        break;
      }
      default: {
        BitSet b = new BitSet();
        b.set(c);
        prev = newState();
        s0.addEdge(new Regex$Edge(prev));
        s0 = newState();
        prev.addEdge(new Regex$Edge(s0, false, b));
        break;
      }
      }
      c = reader.read();
    }
    // Runs at end of input, which also closes the tail of an unclosed group into its end.
    s0.addEdge(new Regex$Edge(end));
  }

  public Regex() {
    this.states = new ArrayList<Regex$State>();
    this.actions = new ArrayList<Regex$Action>();
    // State 0 is the shared start of every pattern.
    newState();
  }

  /**
   * The accept state is created before parsing, so its action is this pattern's 1-based position,
   * and lower positions take priority in compile. Syntax errors throw IllegalArgumentException
   * from parseRegex instead of returning false.
   */
  public boolean addPattern(String pattern, int actionId) {
    if (compiled)
      throw new RuntimeException("Regex already compiled");
    Regex$Action action = new Regex$Action(pattern, actionId);
    actions.add(action);
    Regex$State endstate = new Regex$State(states.size(), actions.size());
    states.add(endstate);
    try {
      parseRegex(new StringReader(pattern), states.get(0), endstate);
      return true;
    } catch (IOException ex) {
      Log.e("EAP Regex", "invalid regular expression " + pattern);
      Log.e("EAP Regex", "error: " + ex.getMessage());
      return false;
    }
  }

  public boolean compile() {
    if (compiled) {
      Log.e("EAP Regex", "Regex already compiled");
      return true;
    }
    System.currentTimeMillis();
    // calculate epsilon closure for every state
    ArrayList<Regex$State> olds = states;
    BitSet utilitySet = new BitSet();
    // Runs from the highest index down, so collectClosure can reuse closures already computed.
    // utilitySet meanwhile collects the states that accept or consume characters.
    for (int i = olds.size(); i-- > 0;) {
      Regex$State s = olds.get(i);
      BitSet closure = new BitSet();
      s.collectClosure(closure);
      s.closure = closure; // closure field used for temporary storage
      if (s.isSignificant())
        utilitySet.set(i);
    }
    // Keeps only significant states, so closures that differ only in pass-through epsilon states
    // map to one DFA state.
    for (int i = olds.size(); i-- > 0;)
      olds.get(i).closure.and(utilitySet);
    states = new ArrayList<Regex$State>();
    Regex$State state0 = newState();
    state0.closure = olds.get(0).closure;
    // Maps NFA state sets to DFA states. BitSet compares by its bits, so equal sets share one
    // state.
    HashMap<BitSet, Regex$State> closureMap = new HashMap<BitSet, Regex$State>();
    closureMap.put(state0.closure, state0);
    // Worklist loop: new states are appended while it iterates, and it ends once no unseen set
    // appears.
    for (int i = 0; i < states.size(); i++) {
      Regex$State state = states.get(i);
      BitSet closureSet = state.closure;
      utilitySet.clear();
      BitSet anySet = new BitSet();
      // The smallest nonzero action wins, which is the pattern added first.
      int minAction = 0;
      for (int j = closureSet.length(); --j >= 0;)
        if (closureSet.get(j)) {
          Regex$State s = olds.get(j);
          if (s.action != 0 && (minAction == 0 || s.action < minAction))
            minAction = s.action;
          s.collectEdges(utilitySet, anySet);
        }
      // Every character named by any edge, positive or negated, is tried on its own, because its
      // targets may differ from those of unnamed characters.
      utilitySet.or(anySet);
      state.action = minAction;
      for (int j = utilitySet.length(); --j >= 0;) {
        if (!utilitySet.get(j))
          continue;
        // For example, with "[a-z]" and "x" both live, 'x' leads to the union of both targets,
        // while 'b' reaches only the class's target.
        BitSet targetSet = new BitSet();
        for (int k = closureSet.length(); --k >= 0;)
          if (closureSet.get(k))
            olds.get(k).collectOn(j, targetSet);
        if (!targetSet.isEmpty()) {
          Regex$State targetState = closureMap.get(targetSet);
          if (targetState == null) {
            targetState = newState();
            closureMap.put(targetSet, targetState);
            targetState.closure = targetSet;
          }
          state.addCharEdge(targetState, j);
        }
      }
      // anySet now holds every named character. The negated edge built below matches only
      // characters outside it, and those reach the targets of negated NFA edges alone.
      anySet.or(utilitySet);
      BitSet targetSet = new BitSet();
      for (int k = closureSet.length(); --k >= 0;)
        if (closureSet.get(k))
          olds.get(k).collectFree(targetSet);
      if (!targetSet.isEmpty()) {
        Regex$State targetState = closureMap.get(targetSet);
        if (targetState == null) {
          targetState = newState();
          closureMap.put(targetSet, targetState);
          targetState.closure = targetSet;
        }
        state.addSetEdge(targetState, anySet);
      }
    }
    // Final pass: records which actions some DFA state uses, releases the closures, and requires
    // that any end-of-line move lands in an accepting state, because Tokenizer reads that state's
    // action directly.
    boolean valid = true;
    BitSet usedActions = new BitSet();
    for (int i = 0; i < states.size(); i++) {
      Regex$State s = states.get(i);
      if (s.action > 0)
        usedActions.set(s.action - 1);
      s.closure = null;
      Regex$State eosState = states.get(i).step(2);
      if (eosState != null && eosState.action == 0) {
        dump("compiled");
        Log.e("EAP Regex", "invalid action after $ (state " + i + ")");
        valid = false;
      }
    }
    // Reports a pattern whose action wins in no DFA state, for example one shadowed by an
    // identical earlier pattern.
    for (int i = 0; i < actions.size(); i++)
      if (!usedActions.get(i)) {
        Log.e("EAP Regex", "pattern never matched: " + actions.get(i).pattern);
        valid = false;
      }
    // Set even when invalid, so addPattern is blocked after any compile.
    compiled = true;
    return valid;
  }

  /**
   * Prints the patterns by their 1-based action number, then each state.
   */
  public void dump(String msg) {
    System.out.println("---- " + msg + " ----");
    for (int i = 0; i < actions.size(); i++) {
      System.out.println("<" + (i + 1) + "> = /" + actions.get(i).pattern
                         + "/ --> " + actions.get(i).actionId);
    }
    for (int i = 0; i < states.size(); i++)
      System.out.println(states.get(i));
  }
}
