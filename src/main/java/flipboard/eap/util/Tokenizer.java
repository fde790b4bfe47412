/*
 * Splits character input into tokens with the compiled Regex on top of the pattern stack, using
 * longest match. After each accepting state it marks the reader and remembers the action, and at a
 * dead end it rewinds to that mark. Line breaks ("\n", "\r\n" or a lone "\r") become marker 1 at
 * the start of a line and are tested as marker 2 at the end of one, while line and column track
 * where the token starts. Callers push a compiled Regex and then call next until it returns -1;
 * getText gives the matched text.
 */
package flipboard.eap.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Stack;

public class Tokenizer {
  BufferedReader reader;
  Stack<Regex> patterns;
  StringBuilder text;
  int line;
  int column;
  int tokenType;
  int tokenLine;
  int tokenColumn;
  boolean newlinePending;
  boolean skipLinefeed;
  boolean markedSkip;

  public Tokenizer(String input) {
    this(new StringReader(input));
  }

  public Tokenizer(Reader reader) {
    this(new BufferedReader(reader));
  }

  public Tokenizer(BufferedReader reader) {
    this.text = new StringBuilder();
    this.reader = reader;
    // Starting as if after a newline lets '^' patterns match on the first line.
    newlinePending = true;
    patterns = new Stack<Regex>();
  }

  public void pushPattern(Regex regex) {
    if (!regex.compiled)
      throw new RuntimeException("Regex not compiled: " + regex);
    patterns.push(regex);
  }

  public int next() throws IOException {
    scan();
    return getTokenType();
  }

  public int getTokenType() {
    return tokenType;
  }

  public String getText() {
    return text.toString();
  }

  void scan() throws IOException {
    Regex regex = patterns.peek();
    text.setLength(0);
    tokenType = 0;
    // -3333 means no pushed-back character
    int pushback;
    if (newlinePending) {
      newlinePending = false;
      // Decremented because the replayed '\n' increments it again.
      line--;
      pushback = '\n';
    } else
      pushback = -3333;
    for (;;) {
      int c;
      if (pushback == -3333)
        c = read();
      else {
        c = pushback;
        pushback = -3333;
      }
      if (c < 0) {
        tokenType = -1;
        return;
      }
      // Outside a token the mark is free, so a following '\n' is consumed here and the pair counts
      // as one newline.
      if (c == '\r') {
        reader.mark(1);
        c = reader.read();
        if (c != '\n') {
          reader.reset();
          c = '\n';
        }
      }
      if (c == '\n') {
        line++;
        column = 0;
        tokenLine = line;
        tokenColumn = column;
        // The token position was taken at column 0 of the new line; the automaton sees marker 1
        // instead of the newline.
        c = 1; // start-of-line marker
      } else {
        tokenLine = line;
        tokenColumn = column;
        column++;
      }
      // A character with no move from the start state is skipped, and scanning restarts at the
      // next one.
      Regex$State currentState = regex.states.get(0).step(c);
      int c2;
      if (currentState != null) {
        int startLine = line;
        int startColumn = column;
        // The limit of 32768 bounds how far past the last accept a match may read before reset
        // fails.
        reader.mark(32768);
        markedSkip = skipLinefeed;
        if (c != 1)
          text.append((char) c);
        // nextLen, startLine and startColumn snapshot the last accept point, which is restored on
        // backtrack.
        int nextLen = text.length();
        int lastAction = currentState.action;
        for (;;) {
          if (pushback == -3333)
            c2 = read();
          else {
            c2 = pushback;
            pushback = -3333;
          }
          // At end of input, an end-of-line move accepts. Otherwise the scan falls back to the
          // last accept, or returns -1 and drops a partial token.
          if (c2 < 0) {
            // 2 is the end-of-line marker
            Regex$State eolState = currentState.step(2);
            if (eolState != null) {
              tokenType = regex.actions.get(eolState.action - 1).actionId;
              return;
            }
            if (lastAction != 0) {
              text.setLength(nextLen);
              line = startLine;
              column = startColumn;
              reader.reset();
              skipLinefeed = markedSkip;
              tokenType = regex.actions.get(lastAction - 1).actionId;
              return;
            }
            tokenType = -1;
            return;
          }
          // The reader's mark is in use inside a token, so a '\n' following '\r' is dropped by the
          // next read instead of using mark() and reset().
          if (c2 == '\r') {
            skipLinefeed = true;
            c2 = '\n';
          }
          if (c2 == '\n') {
            line++;
            column = 0;
            Regex$State eolState = currentState.step(2);
            // newlinePending makes the next scan replay this newline as a start-of-line marker.
            if (eolState != null) {
              tokenType = regex.actions.get(eolState.action - 1).actionId;
              newlinePending = true;
              return;
            }
          } else
            column++;
          currentState = currentState.step(c2);
          if (currentState == null) {
            if (lastAction != 0) {
              text.setLength(nextLen);
              line = startLine;
              column = startColumn;
              reader.reset();
              skipLinefeed = markedSkip;
              tokenType = regex.actions.get(lastAction - 1).actionId;
              return;
            }
            // No accept was seen: the text is dropped and the position count undone, and c2 is
            // pushed back and retried from the start state. For example, with only "abc", input
            // "ab" skips 'a' and retries 'b'.
            text.setLength(0);
            if (c2 == '\n')
              line--;
            else
              column--;
            break;
          }
          text.append((char) c2);
          // Reaching an accept moves the backtrack point here, which gives longest match.
          if (currentState.action != 0) {
            lastAction = currentState.action;
            nextLen = text.length();
            startLine = line;
            startColumn = column;
            reader.mark(32768);
            markedSkip = skipLinefeed;
          }
        }
      } else
        c2 = pushback;
      pushback = c2;
    }
  }

  // Reads the next character, dropping a '\n' that completes a "\r\n" already counted as a newline.
  private int read() throws IOException {
    int c = reader.read();
    // Set only after a "\r" was read inside a token, where the mark cannot be spent on looking
    // ahead.
    if (skipLinefeed) {
      skipLinefeed = false;
      if (c == '\n')
        c = reader.read();
    }
    return c;
  }
}
