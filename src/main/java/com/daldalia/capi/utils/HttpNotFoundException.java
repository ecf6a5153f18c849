/*
 * Carries a URL that was not found; the string passed as message is what getUrl returns.
 */
package com.daldalia.capi.utils;

public class HttpNotFoundException extends Exception {
    private final String url;

    public HttpNotFoundException(String message) {
        url = message;
    }

    public HttpNotFoundException(String message, Exception innerException) {
        super(innerException);
        url = message;
    }

    public String getUrl() {
        return url;
    }
}
