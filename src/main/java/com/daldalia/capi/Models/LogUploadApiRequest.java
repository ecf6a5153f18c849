/*
 * Standalone request body that does not extend ApiRequest. It sends log data together with device,
 * app, Perl and storage details, a checksum, a description and contact info.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LogUploadApiRequest {
    @SerializedName("device_id")
    public String DeviceId;

    @SerializedName("device_os")
    public String DeviceOS;

    @SerializedName("device_manufacturer")
    public String DeviceManufacturer;

    @SerializedName("device_model")
    public String DeviceModel;

    @SerializedName("device_abis")
    public String Abis;

    @SerializedName("admin_email")
    public String AdminEmail;

    @SerializedName("app_version")
    public String AppVersion;

    @SerializedName("checksum")
    public String Checksum;

    @SerializedName("description")
    public String Description;

    @SerializedName("contact_info")
    public String ContactInfo;

    @SerializedName("data")
    public String Data;

    /**
     * Free space is carried as text, not as a number.
     */
    @SerializedName("device_free_space")
    public String FreeSpace;
    
    /**
     * Starts as an empty list, so callers can add URLs straight away, and Gson writes an empty
     * array when none are added.
     */
    @SerializedName("project_urls")
    public List<String> ProjectUrls = new ArrayList<>();
    
    @SerializedName("device_perl_version")
    public String PerlVersion;
    
    @SerializedName("device_perl_install_date")
    public String PerlInstallDate;
    
    @SerializedName("device_perl_dash_v")
    public String PerlDashV;

}
