/*
 * Request with action list_studies and an optional sub-directory that setSubDirectory normalizes.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class ListStudiesApiRequest extends ApiRequest {

    public ListStudiesApiRequest() {
        this.Action = "list_studies";
    }

    @SerializedName("sub_directory")
    public String SubDirectory;

    /**
     * Strips every leading slash, so //a/b becomes a/b and / becomes empty, while null stays null;
     * writing the public field directly skips this.
     */
    public void setSubDirectory(String sub) {
        if (sub != null) {
            SubDirectory = sub.replaceFirst("^/*", "");
        } else {
            SubDirectory = null;
        }
    }
}
