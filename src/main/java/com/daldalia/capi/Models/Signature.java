/*
 * Signature value and id, nested in the Perl status reply.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class Signature {
    @SerializedName("value")
    public String Value;

    @SerializedName("id")
    public String Id;
}
