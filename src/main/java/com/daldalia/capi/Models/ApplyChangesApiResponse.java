/*
 * Response that adds a finished flag and a password offset, the offset being kept as a string.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class ApplyChangesApiResponse extends ApiResponse {
    @SerializedName("finished")
    public boolean IsFinished;

    @SerializedName("password_offset")
    public String PasswordOffset;
}
