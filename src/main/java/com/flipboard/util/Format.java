/*
 * Formats a printf-style pattern lazily: construction only stores the pattern and arguments, and
 * the first toString parses the pattern once into a Format$CharBuf that later calls reuse.
 * doFormat walks the pattern and copies literal characters. For each % spec it parses an optional
 * argument index, flags, width and precision into instance fields, then hands the conversion to
 * the buffer, which reads those fields back. Malformed specs and missing arguments are printed to
 * standard output and replaced by placeholder text instead of being thrown.
 */
package com.flipboard.util;

public class Format {

    /**
     * Indexed by a 4-bit nibble value when printing hex.
     */
    static final char[] UPPER_HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    static final char[] LOWER_HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Format the supplied message pattern with the supplied arguments, similar to String.format.
     * If no arguments are supplied the pattern is returned unchanged.
     *
     * @param pattern %[argument_index$][flags][width][.precision]conversion
     * @param args to be formatted
     * @return formatted string
     */
    public static String format(String pattern, Object... args) {
        return new Format(pattern, args).toString();
    }


    // implementation
    Format(String pattern, Object... args) {
        // Only stores the inputs; no parsing happens until toString.
        this.pattern = pattern;
        this.args = args;
    }

    /**
     * Null until the first toString with at least one argument, and stays null when there are
     * none.
     */
    Format$CharBuf buffer;
    String pattern;
    Object[] args;

    void doFormat(String pattern, Object[] args) {
        int length = pattern.length();
        // argi is the next sequential argument; percent remembers where the current spec began,
        // for error messages.
        int argi = 0;
        int percent = 0;
        for (int i = 0; i < length; i++) {
            char c = pattern.charAt(i);
            switch (c) {
            default:
                buffer.append(c);
                break;
            case '%':
                percent = i;
                // skip %
                int index = 0;
                width = 0;
                // A trailing % is reported as malformed and produces no output.
                if (isOutOfRange(++i, length)) break;
                c = pattern.charAt(i);
                // For example %2$s sets index 2, while %15s stops at 's' with width 15; a leading
                // 0 is not matched here, so it is read later as a flag.
                if (c >= '1' && c <= '9') {
                    // digits followed by '$' are an argument index, otherwise they are the width
                    int number = c - '0';
                    findIndexArg:
                    while (++i < length) {
                        c = pattern.charAt(i);
                        switch (c) {
                        case '0':case '1':case '2':case '3':case '4':case '5':case '6':case '7':case '8':case '9':
                            number = number * 10 + (c - '0');
                            break;
                        case '$':
                            i++;
                            index = number;
                            break findIndexArg;
                        default:
                            width = number;
                            break findIndexArg;
                        }
                    }
                }
                // Flags are reset for each spec so one conversion's settings do not carry into the
                // next.
                widthFromArg = false;
                zeroPad = groupThousands = leftJustify = false;
                // Flags and width are parsed only when leading digits did not already give a
                // width, so %05d reads flag 0 and then width 5.
                if (width == 0) {
                    if (isOutOfRange(i, length)) break;
                    findFlags:
                    do {
                        c = pattern.charAt(i);
                        switch (c) {
                        case'0': zeroPad = true; break;
                        case ',': groupThousands = true; break;
                        case '-': leftJustify = true; break;
                        case'*': widthFromArg = true; break;
                        default: break findFlags;
                        }
                    } while (++i < length);
                    if (isOutOfRange(i, length)) break;
                    width = 0;
                    // A * flag takes the width from the next sequential argument and consumes it.
                    if (widthFromArg) {
                        if (argi >= args.length) {
                            printException(new Format$Exception("missing argument for %s at index %d", pattern.substring(percent, i + 1), percent));
                        } else {
                            width = ((Number) args[argi++]).intValue();
                        }
                    } else {
                        findWidth:
                        while (true) {
                            switch (c) {
                            case '0':case '1':case '2':case '3':case '4':case '5':case '6':case '7':case '8':case '9':
                                width = width * 10 + (c - '0');
                                if (++i < length) {
                                    c = pattern.charAt(i);
                                } else {
                                    break findWidth;
                                }
                                break;
                            default:
                                break findWidth;
                            }
                        }
                    }
                }
                if (isOutOfRange(i, length)) break;
                // -1 means no precision was given, and appendFloat then leaves the float text
                // untouched.
                precision = -1;
                if (c == '.') {
                    precision = 0;
                    findPrecision:
                    while (++i < length) {
                        c = pattern.charAt(i);
                        switch (c) {
                        case '0':case '1':case '2':case '3':case '4':case '5':case '6':case '7':case '8':case '9':
                            precision = precision * 10 + (c - '0');
                            break;
                        default:
                            break findPrecision;
                        }
                    }
                }
                if (isOutOfRange(i, length)) break;
                // %% emits a percent sign, and %t or %T dumps the current stack with width as the
                // frame limit, T choosing the multi-line form; none of these consume an argument.
                if (c == '%') {
                    buffer.append('%');
                } else if (c == 't' || c == 'T') {
                    buffer.appendDumpStack(c == 'T', width);
                } else {
                    // an explicit argument index does not advance the sequential argument
                    int nextArg;
                    // index is 1-based; the indexed argument serves this conversion only and argi
                    // is then restored, so with arguments (a, b) the pattern %2$s %s prints b a.
                    if (index > 0) {
                        nextArg = argi;
                        argi = index - 1;
                    } else {
                        nextArg = argi + 1;
                    }
                    // A missing argument is reported and rendered as ??? through the string path,
                    // so width still applies to it.
                    if (argi >= args.length) {
                        printException(new Format$Exception("missing argument for %s at index %d", pattern.substring(percent, i + 1), percent));
                        buffer.appendArg('s', "???");
                    } else {
                        buffer.appendArg(c, args[argi]);
                    }
                    argi = nextArg;
                }
                break;
            }
        }
    }

    /**
     * Settings of the spec being parsed, read by Format$CharBuf while that conversion renders; a
     * nested Format expanded through %s overwrites them.
     */
    int width, precision;
    boolean widthFromArg, zeroPad, groupThousands, leftJustify;

    boolean isOutOfRange(int i, int length) {
        if (i >= length) {
            printException(new Format$Exception("malformed format: %s at index %d", pattern, i));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Errors are printed to standard output, not thrown from here.
     */
    void printException(RuntimeException e) {
        System.out.println("ERROR: suppressing format exception: " + e);
    }


    private void ensureFormatted() {
        // With no arguments the pattern comes back verbatim, so format("100%%") yields 100%%
        // rather than 100%. The buffer starts at three times the pattern length.
        if (args.length > 0 && buffer == null) {
            buffer = new Format$CharBuf(this, pattern.length() * 3);
            doFormat(pattern, args);
        }
    }

    @Override
    public String toString() {
        // Formatting runs at most once; repeated calls reuse the filled buffer.
        ensureFormatted();
        return buffer == null ? pattern : buffer.toString();
    }
}
