/*
 * Status text and link with a progress value, which is boxed so it can be null.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class StatusResult {
    @SerializedName("status")
    public String Status;

    @SerializedName("link")
    public String Link;

    @SerializedName("progress_value")
    public Double ProgressValue;
}
