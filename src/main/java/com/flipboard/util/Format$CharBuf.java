/*
 * Accumulates formatted text in a growable char array and renders single conversions into it,
 * reading width, precision and flag settings from the owning Format. Format.doFormat appends
 * literal characters directly and hands each conversion to appendArg. appendArg dispatches to a
 * numeric, string, character or throwable renderer and then pads only the text that conversion
 * produced. Stack-trace output for %e, %t and %T walks a throwable's cause chain root-first and
 * filters frames by package prefix. A bad argument is reported through the owner and replaced by
 * placeholder text, so formatting continues past it.
 */
package com.flipboard.util;

/**
 * Growable character buffer that the formatted output is appended to.
 */
final class Format$CharBuf implements CharSequence {
    /**
     * Source of the per-conversion settings (width, precision, zeroPad, leftJustify,
     * groupThousands) and of error reporting; those fields are rewritten for every conversion the
     * owner parses.
     */
    final Format owner;
    /**
     * Only chars[0, count) is output; the rest of the array is spare capacity.
     */
    char[] chars;
    int count;

    Format$CharBuf(Format owner, int initialSize) {
        this.owner = owner;
        chars = new char[initialSize];
    }

    @Override
    public char charAt(int index) {
        // Bounds are checked against count rather than the array length, so spare capacity is
        // never exposed.
        if (index >= count)
            throw new IndexOutOfBoundsException(index + " >= limit=" + count);
        return chars[index];
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int length() {
        return count;
    }

    void append(char c) {
        // Growing to count + 1 actually doubles the array, since grow allocates twice the
        // requested size.
        if (count == chars.length) grow(count + 1);
        chars[count++] = c;
    }

    void appendArg(char conversion, Object arg) {
        // Start of this conversion's output, used below to pad only the text it produced.
        int stringStart = count;
        try {
            switch (conversion) {
            default:
                owner.printException(new IllegalArgumentException("%" + conversion + ": not supported. SORRY!"));
                break;
            case 'x':
            case 'X':
                long value = ((Number) arg).longValue();
                // Masking to the argument's own bit width prints negatives as two's complement of
                // that size: Integer -1 becomes ffffffff rather than sixteen f's, and Byte -1
                // becomes ff.
                appendHex( arg instanceof Integer ? value & 4294967295L
                         : arg instanceof Short   ? value & 65535
                         : arg instanceof Byte    ? value & 255
                                                  : value, conversion == 'X');
                break;
            case 'u':case 'd':
                // Double is truncated to long and Float to int before printing; 'u' is handled
                // exactly like 'd', so negatives keep their sign.
                appendDecimal( (arg instanceof Long || arg instanceof Double) ? ((Number) arg).longValue()
                             : (arg instanceof Integer || arg instanceof Float) ? ((Number) arg).intValue()
                             : (arg instanceof Short) ? ((Number) arg).shortValue()
                             : ((Number) arg).byteValue());
                break;
            case 'f':
                appendFloat(((Number) arg).floatValue());
                break;
            case 'c':
                if (arg instanceof Character) {
                    append((Character) arg);
                } else {
                    // Numbers other than Character keep only their low 16 bits, so 65601 & 0xFFFF
                    // = 65 prints 'A'.
                    char c = (char) (((Number) arg).intValue() & (int) Character.MAX_VALUE);
                    append(c);
                }
                break;
            case 'e':
            case 'E':
                // The owner's width limits how many stack frames are printed; a null throwable
                // prints "null".
                if (!appendThrowable((Throwable) arg, conversion == 'E', owner.width))
                    appendString("null");
                break;
            case 's':
                if (arg == null) {
                    arg = "null";
                }
                // A nested Format is expanded straight into this buffer through the owner's
                // parser, not through its own toString.
                if (arg instanceof Format) {
                    Format self = (Format) arg;
                    owner.doFormat(self.pattern, self.args);
                } else {
                    appendString(arg.toString());
                }
                break;
            }
        } catch (ClassCastException | NullPointerException cce) {
            // Reached when a numeric conversion gets a non-Number or null, or %e gets a non-Throwable.
            owner.printException(new Format$Exception("%s not compatible with %%%s", arg == null ? null : arg.getClass(), conversion));
            appendString("???");
        }
        // For strings, appendString has already padded right-justified output, so delta is then
        // zero or less and only left justification does work here.
        if (owner.width > 0) {
            int byLength = count - stringStart;
            int delta = owner.width - byLength;
            if (delta > 0) {
                int pad = owner.zeroPad ? '0' : ' ';
                if (!owner.leftJustify) {
                    // With zero padding a leading minus stays in front of the zeros: -42 at width
                    // 5 gives byLength 3 and delta 2, only "42" is shifted, and the result is
                    // -0042.
                    if (pad == '0' && byLength > 0 && chars[stringStart] == '-') {
                        ++stringStart;
                        --byLength;
                    }
                    if (count + delta >= chars.length) grow(count + delta);
                    // Shifts the produced text right by delta, opening the gap that the loop below
                    // fills with pad characters.
                    System.arraycopy(chars, stringStart, chars, stringStart + delta, byLength);
                    count += delta;
                    for (delta = delta; --delta >= 0;) chars[stringStart++] = (char) pad;
                } else {
                    for (byLength = byLength; byLength < owner.width; ++byLength) append((char) pad);
                }
            }
        }
    }

    void appendDecimal(long value) {
        // The sign is written before s is taken, so reverseRange leaves it in place.
        if (value < 0) {
            append('-');
            value = -value;
        }
        int s = count, n = 0;
        // The do-while writes at least one digit, so zero prints as 0.
        do {
            // Digits come out least significant first, so a comma after every third digit lands
            // correctly once reversed: 1234567 is emitted as 765,432,1 and reversed to 1,234,567.
            if (owner.groupThousands && n == 3) {
                append(',');
                n = 0;
            }
            append((char) ('0' + value % 10));
            value /= 10;
            ++n;
        } while (value != 0L);
        reverseRange(s);
    }

    void appendHex(long value, boolean upper) {
        char[] digits = upper ? Format.UPPER_HEX_DIGITS : Format.LOWER_HEX_DIGITS;
        int s = count;
        do {
            append(digits[(int) (0xF & value)]);
            // The unsigned shift lets a negative long stop after sixteen digits instead of looping
            // on sign bits.
            value >>>= 4;
        } while (value != 0L);
        reverseRange(s);
    }

    /**
     * Reverses chars[start, count) in place by swapping from both ends toward the middle.
     */
    private void reverseRange(int start) {
        int end = count;
        while (end - start >= 2) {
            char tmp = chars[start];
            chars[start++] = chars[--end];
            chars[end] = tmp;
        }
    }

    void appendFloat(float f) {
        //floats look good enough, just suppress precision if >=0;
        String s = Float.toString(f);
        // Precision truncates fraction digits without rounding and keeps any exponent: 3.14159 at
        // .2 becomes 3.14, and 1.0E10 at .0 becomes 1.E10.
        if (owner.precision >= 0) {
            int length = s.length();
            int dot = s.lastIndexOf('.');
            int end = s.indexOf('E');
            if (end < 0) end = length;
            if ((end - dot) > owner.precision) {
                s = s.substring(0, dot + 1 + owner.precision) + s.substring(end);
            }
        }
        appendPlain(s);
    }


    /**
     * Right-justified text shorter than width is padded on the left here; appendArg adds
     * left-justified padding afterwards.
     */
    void appendString(String s) {
        int len = s.length();
        int pad = owner.zeroPad ? '0' : ' ';
        if (!owner.leftJustify && owner.width > 0) {
            for (int i = owner.width - len; --i >= 0; ) {
                append((char) pad);
            }
        }
        if (count + len >= chars.length) grow(count + len);
        s.getChars(0, len, chars, count);
        count += len;
    }


    /**
     * Copies text with no padding, for float digits and for stack-trace headers, separators and
     * frames.
     */
    private void appendPlain(String s) {
        int len = s.length();
        if (count + len >= chars.length) grow(count + len);
        s.getChars(0, len, chars, count);
        count += len;
    }

    void appendDumpStack(boolean pretty, int width) {
        // The new exception captures the caller's current stack; the formatter's own frames are
        // then skipped by appendStackTrace.
        appendThrowable(new Format$Exception("dump stack"), pretty, width);
    }

    boolean appendThrowable(Throwable t, boolean pretty, int width) {
        if (t != null) {
            // Recursing on the cause first prints the chain root cause first, with a separator
            // after each throwable that printed; the false returned for null ends the recursion.
            if (appendThrowable(t.getCause(), pretty, width)) {
                appendPlain(pretty ? "\n" : ", ");
            }
            appendStackTrace(t, pretty, width);
            return true;
        } else {
            return false;
        }
    }

    void appendStackTrace(Throwable t, boolean pretty, int width) {
        boolean leftJustify = owner.leftJustify;
        StackTraceElement[] traces = t.getStackTrace();
        String value;
        // Width is a frame budget here: its sign is ignored, and zero means a default of 20
        // frames.
        if (width < 0) {
            width = -width;
        } else if (width == 0) {
            width = 20;
        }
        appendPlain(t.getClass().getName() + ": " + t.getLocalizedMessage());
        boolean before = true, elided = false, empty = true;
        for (int i = 0; i < traces.length && width > 0; ++i) {
            StackTraceElement stack = traces[i];
            String frame = stack.getClassName();
            if (before) {
                // Leading frames from the formatter's own classes are dropped until the first
                // other frame; this prefix also matches Format$CharBuf and Format$Exception.
                if (frame.startsWith("com.flipboard.util.Format")) {
                    continue;
                } else {
                    before = false;
                }
            }
            // With leftJustify, every frame is shown. Otherwise only "com.flipboard." frames are
            // shown, and each run of other frames collapses to a single "...", which does not
            // count against width.
            boolean flip = !(leftJustify || frame.startsWith("com.flipboard."));
            if (!flip) {
                // Compact mode prints class:method:line separated by commas; pretty mode prints
                // each frame's standard form on its own indented line.
                value = !pretty ? Format.format("%s:%s:%d", frame, stack.getMethodName(), stack.getLineNumber()) : stack.toString();
                --width;
                elided = false;
            } else if (flip && !elided) {
                value = "...";
                elided = true;
            } else {
                value = null;
            }
            if (value != null) {
                appendPlain(pretty ? "\n    " : ", ");
                appendPlain(value);
                empty = false;
            }
        }
        // Also reached when the throwable has no frames or every frame was skipped.
        if (empty) {
            appendPlain("<no stack trace>");
        }
    }

    private void grow(int count) {
        // Allocates twice the requested size but copies only the first this.count chars, so
        // callers pass at least the size they are about to fill.
        char[] arr = new char[count * 2];
        System.arraycopy(chars, 0, arr, 0, this.count);
        chars = arr;
    }

    @Override
    public String toString() {
        return new String(chars, 0, count);
    }
}
