/*
 * Respondent check reply carrying an array of ServerRespondent entries.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class StudyRespondentCheckApiResponse extends ApiResponse {
    @SerializedName("respondents")
    public ServerRespondent[] Respondents;
}
