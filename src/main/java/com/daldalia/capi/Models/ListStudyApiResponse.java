/*
 * One study entry in a listing: its name and its path.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class ListStudyApiResponse {
    @SerializedName("study_name")
    public String StudyName;

    @SerializedName("study_path")
    public String StudyPath;
}
