/*
 * Perl status reply with the build and Perl versions, an ABI, a Signature with value and id, and
 * an array of CPAN entries.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class PerlDownloadStatusResponseModel extends ApiResponse {
    @SerializedName("build_version")
    public long BuildVersion;

    @SerializedName("perl_version")
    public String PerlVersion;

    @SerializedName("abi")
    public String Abi;

    @SerializedName("signature")
    public Signature Signature;

    @SerializedName("cpan")
    public String[] Cpan;
}
