/*
 * Project link paired with the count of records still pending upload.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class ProjectInfo {
    @SerializedName("link")
    public String ProjectLink;

    @SerializedName("records_pending_upload")
    public int RecordsPendingUpload;
}
