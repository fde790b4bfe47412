/*
 * Runtime exception whose message is a printf-style pattern formatted by Format.
 */
package com.flipboard.util;

class Format$Exception extends RuntimeException {
    Format$Exception(String pattern, Object... args) {
        super(new Format(pattern, args).toString());
    }
}
