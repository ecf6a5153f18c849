/*
 * Common reply fields: a success flag read from the result key, the echoed action, and an error
 * text.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class ApiResponse {
    @SerializedName("result")
    public boolean IsSuccess;

    @SerializedName("action")
    public String Action;

    @SerializedName("error")
    public String Error;
}
