/*
 * Base of the outgoing API requests: device details, an action name set by each subclass
 * constructor, and a password.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public abstract class ApiRequest {
    /**
     * Final and fixed at 3, so every request reports the same API version.
     */
    @SerializedName("api_version")
    public final int ApiVersion = 3;

    @SerializedName("device_id")
    public String DeviceId;

    @SerializedName("device_os")
    public String DeviceOS;
    
    @SerializedName("action")
    public String Action;

    @SerializedName("password")
    public String Password;
}
