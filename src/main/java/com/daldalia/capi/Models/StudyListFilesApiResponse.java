/*
 * File listing reply saying whether the study exists, with its array of StudyFile entries.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class StudyListFilesApiResponse extends ApiResponse  {
    @SerializedName("exists")
    public boolean Exists;

    @SerializedName("study_files")
    public StudyFile[] StudyFiles;
}
