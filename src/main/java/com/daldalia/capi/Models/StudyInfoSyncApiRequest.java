/*
 * Study request with action study_info_sync and no extra fields.
 */
package com.daldalia.capi.Models;

public class StudyInfoSyncApiRequest extends StudyApiRequest {
    public StudyInfoSyncApiRequest() {
        Action = "study_info_sync";
    }
}
