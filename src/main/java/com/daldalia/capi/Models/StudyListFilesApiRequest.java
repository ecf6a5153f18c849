/*
 * Study request with action study_list_files and no extra fields.
 */
package com.daldalia.capi.Models;

public class StudyListFilesApiRequest extends StudyApiRequest{
    public StudyListFilesApiRequest() {
        Action = "study_list_files";
    }
}
