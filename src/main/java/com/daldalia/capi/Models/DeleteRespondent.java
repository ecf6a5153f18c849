/*
 * One respondent to delete, given by respondent number and start time.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class DeleteRespondent {
    @SerializedName("respnum")
    public int RespondentNumber;

    @SerializedName("starttime")
    public long StartTime;
}
