/*
 * Encodes bytes as URL-safe base64 on one line with no trailing padding.
 */
package com.daldalia.capi.utils;

import android.util.Base64;

public class ByteArrayUtils {

    public static String base64Url(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP |  Base64.NO_PADDING);
    }
}
