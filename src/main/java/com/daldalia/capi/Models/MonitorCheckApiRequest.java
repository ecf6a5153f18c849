/*
 * Study request with action monitor_check, carrying the monitor id under the key mid.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class MonitorCheckApiRequest extends StudyApiRequest {
    @SerializedName("mid")
    public String MonitorId;

    public MonitorCheckApiRequest() {
        Action = "monitor_check";
    }
}
