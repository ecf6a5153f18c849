/*
 * API response whose items key carries a list of AdminLog entries.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AdminLogCollection extends ApiResponse  {
    @SerializedName("items")
    public List<AdminLog> Items;
}
