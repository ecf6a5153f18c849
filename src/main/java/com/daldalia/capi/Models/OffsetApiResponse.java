/*
 * Response carrying one numeric offset besides the common fields.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class OffsetApiResponse extends ApiResponse  {
    @SerializedName("offset")
    public long Offset;
}
