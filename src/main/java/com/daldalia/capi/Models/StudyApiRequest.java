/*
 * Adds study path and name to ApiRequest and serves as the base of the per-study requests.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public abstract class StudyApiRequest extends ApiRequest {
    @SerializedName("study_path")
    public String StudyPath;

    @SerializedName("study_name")
    public String StudyName;
}
