/*
 * Password check reply whose match key tells whether the password matched.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class VerifyPasswordApiResponse extends ApiResponse {
    @SerializedName("match")
    public boolean IsMatch;
}
