/*
 * Respondent as the server returns it, a number and an end timestamp read from sys_-prefixed keys.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class ServerRespondent {
    @SerializedName("sys_RespNum")
    public int RespondentNumber;

    @SerializedName("sys_EndTimeStamp")
    public long EndTimestamp;
}
