/*
 * One study file entry, with its name, size and checksum.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class StudyFile {
    @SerializedName("checksum")
    public String Checksum;

    @SerializedName("name")
    public String Name;

    @SerializedName("size")
    public long Size;
}
