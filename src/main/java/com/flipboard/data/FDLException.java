package com.flipboard.data;

/** A request of the developer library that cannot be sent (no access token yet). */
public class FDLException extends Exception {
    public FDLException(String message) {
        super(message);
    }
}
