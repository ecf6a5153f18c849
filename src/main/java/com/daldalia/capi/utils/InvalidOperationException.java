/*
 * Checked exception with an optional message and an optional cause, both passed straight to
 * Exception.
 */
package com.daldalia.capi.utils;

public class InvalidOperationException extends Exception {

    public InvalidOperationException() {
    }

    public InvalidOperationException(String message) {
        super(message);
    }

    public InvalidOperationException(String message, Exception innerException) {
        super(message, innerException);
    }
}
