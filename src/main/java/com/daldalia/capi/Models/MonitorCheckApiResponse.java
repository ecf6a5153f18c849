/*
 * Monitor check reply, which adds only a finished flag.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class MonitorCheckApiResponse extends ApiResponse {
    @SerializedName("finished")
    public boolean IsFinished;
}
