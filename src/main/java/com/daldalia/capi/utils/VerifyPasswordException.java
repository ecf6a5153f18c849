package com.daldalia.capi.utils;

/**
 * A checked exception, so callers must catch or declare it.
 */
public class VerifyPasswordException extends Exception {
    //Parameterless Constructor
    public VerifyPasswordException() {}

    //Constructor that accepts a message
    public VerifyPasswordException(String message) {
        super(message);
    }
}
