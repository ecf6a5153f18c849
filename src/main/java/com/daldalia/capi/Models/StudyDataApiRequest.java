/*
 * Base for requests that send study data: the payload, an SQLite header with its checksum, an
 * offset, a length, an overall checksum and a finalize flag.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public abstract class StudyDataApiRequest extends StudyApiRequest {
    @SerializedName("data")
    public String Data;

    @SerializedName("sqlite_header")
    public String SqliteHeader;

    @SerializedName("sqlite_header_checksum")
    public String SqliteHeaderChecksum;

    /**
     * Offset and Finalize are boxed and may stay null, while Length is primitive and defaults to
     * zero.
     */
    @SerializedName("offset")
    public Long Offset;

    @SerializedName("length")
    public long Length;

    @SerializedName("checksum")
    public String Checksum;

    @SerializedName("finalize")
    public Boolean Finalize;
}
