/*
 * Sync reply with a delete-before time, the respondents to delete, the server timestamp, and a
 * close-survey code with its message; the code is an int, not a boolean.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class StudyInfoSyncApiResponse extends ApiResponse {
    @SerializedName("delete_before")
    public long DeleteBefore;

    @SerializedName("delete_respondents")
    public DeleteRespondent[] DeleteRespondents;

    @SerializedName("server_timestamp")
    public long ServerTimestamp;

    @SerializedName("close_survey")
    public int CloseSurvey;

    @SerializedName("close_survey_msg")
    public String CloseSurveyMessage;
}
