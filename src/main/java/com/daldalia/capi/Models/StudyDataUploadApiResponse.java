/*
 * Upload reply returning a monitor id under mid, the key MonitorCheckApiRequest sends.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class StudyDataUploadApiResponse extends ApiResponse {
    @SerializedName("mid")
    public String MonitorId;
}
