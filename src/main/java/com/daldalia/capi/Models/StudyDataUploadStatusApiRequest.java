/*
 * Request with action study_data_upload_status that extends StudyApiRequest directly, so it
 * carries only a version and no data fields.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class StudyDataUploadStatusApiRequest extends StudyApiRequest {
    @SerializedName("version")
    public String Version;

    public StudyDataUploadStatusApiRequest() {
        Action = "study_data_upload_status";
    }
}
