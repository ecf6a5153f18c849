/*
 * Flags from loading a project: whether it has studies, whether a password must be entered, and
 * whether the password was invalid.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class LoadProjectResult {
    @SerializedName("project_has_studies")
    public boolean ProjectHasStudies;

    @SerializedName("enter_password")
    public boolean EnterPassword;

    @SerializedName("invalid_password")
    public boolean InvalidPassword;
}
