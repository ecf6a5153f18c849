/*
 * Request with action study_info_ack that sends the deleted respondents as one string rather than
 * an array.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class StudyInfoAckApiRequest extends StudyApiRequest {
    @SerializedName("deleted_respondents")
    public String DeletedRespondents;

    public StudyInfoAckApiRequest() {
        Action = "study_info_ack";
    }
}
