/*
 * Request with action study_backup that adds a version and a last flag, plus final length and
 * removal backup as Long values that may be null.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class StudyBackupApiRequest extends StudyDataApiRequest {
    @SerializedName("version")
    public String Version;

    @SerializedName("last")
    public boolean Last;

    @SerializedName("final_length")
    public Long FinalLength;

    @SerializedName("removal_backup")
    public Long RemovalBackup;

    public StudyBackupApiRequest() {
        Action = "study_backup";
    }
}
