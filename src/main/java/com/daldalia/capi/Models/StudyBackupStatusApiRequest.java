/*
 * Request with action study_backup_status that adds a version and an optional removal backup to
 * the study data fields.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class StudyBackupStatusApiRequest extends StudyDataApiRequest {
    @SerializedName("version")
    public String Version;

    @SerializedName("removal_backup")
    public Long RemovalBackup;

    public StudyBackupStatusApiRequest() {
        Action = "study_backup_status";
    }
}
