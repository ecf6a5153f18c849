/*
 * Study request with action study_respondent_check and no extra fields.
 */
package com.daldalia.capi.Models;

public class StudyRespondentCheckApiRequest extends StudyApiRequest {
    public StudyRespondentCheckApiRequest() {
        Action = "study_respondent_check";
    }
}
