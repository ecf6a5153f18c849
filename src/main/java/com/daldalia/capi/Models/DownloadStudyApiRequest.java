/*
 * Study request with action download_study, carrying an array of study files to fetch.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class DownloadStudyApiRequest extends StudyApiRequest {
    @SerializedName("study_files")
    public String[] StudyFiles;

    public DownloadStudyApiRequest() {
        Action = "download_study";
    }
}
