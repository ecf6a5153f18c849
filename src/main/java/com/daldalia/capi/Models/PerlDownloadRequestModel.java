/*
 * Request body for a Perl download, giving SDK level, OS, build version, ABI and an offset.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class PerlDownloadRequestModel {
    @SerializedName("sdk_version")
    public int SdkVersion;

    @SerializedName("device_os")
    public String DeviceOS;

    @SerializedName("build_version")
    public long BuildVersion;

    @SerializedName("abi")
    public String Abi;

    @SerializedName("offset")
    public long Offset;
}
