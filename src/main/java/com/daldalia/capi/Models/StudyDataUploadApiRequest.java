/*
 * Request with action study_data_upload that adds a version string to the study data fields.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class StudyDataUploadApiRequest extends StudyDataApiRequest {
    @SerializedName("version")
    public String Version;

    public StudyDataUploadApiRequest() {
        Action = "study_data_upload";
    }
}
