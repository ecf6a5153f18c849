/*
 * Perl status query giving SDK level, OS and an array of ABIs.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class PerlDownloadStatusRequestModel {
    @SerializedName("sdk_version")
    public int SdkVersion;

    @SerializedName("device_os")
    public String DeviceOS;

    @SerializedName("abis")
    public String[] Abis;
}
