/*
 * Listing reply with the project name, a directory error flag, and an array of study name and path
 * pairs.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class ListStudiesApiResponse extends ApiResponse {
    @SerializedName("project_name")
    public String ProjectName;

    @SerializedName("directory_error")
    public boolean IsDirectoryError;

    @SerializedName("studies")
    public ListStudyApiResponse[] Studies;
}
