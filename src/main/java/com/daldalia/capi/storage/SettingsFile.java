package com.daldalia.capi.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Handles storage of app-specific metadata in the Preferences.
 */
public class SettingsFile {
    /**
     * Every value lives in this private preferences file. Renaming the file or any key below drops
     * previously stored values.
     */
    private final String PreferencesFileName = "CAPIPrefsFile";
    private final String DeviceId = "CAPIDeviceId";
    private final String NetworkSettings = "CAPINetworkSettings";
    private final String SyncTimeoutMinutes = "CAPISyncTimeoutMinutes";
    private final String SyncDataSettings = "CAPISyncDataSettings";
    private final String LastStartUp = "LastStartUp";
    private final String HasAskedLocationPermission = "HasAskedLocationPermission";
    private final String Perl5Hash = "Perl5Hash";
    /**
     * Used when no timeout has been stored yet.
     */
    private final int DefaultSyncTimeoutMinutes = 1;
    public static final int SYNC_MANUAL = 0;
    public static final int SYNC_AUTOMATIC = 1;
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_CELLULAR = 2;
    public static final int NETWORK_ANY = 3;

    private final Context mContext;
    public SettingsFile(Context context) {
        this.mContext = context;
    }

    /**
     * Gets the result of the last start-up.
     * @return true if the last start-up succeeded. Defaults to true.
     */
    public boolean getLastStartUpResult() {
        SharedPreferences p = mContext.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        // A missing key means no start-up was ever recorded, which counts as success.
        if(p.contains(LastStartUp)) {
            int num = p.getInt(LastStartUp,1);
            // The result is stored as 1 or 0, and any positive value reads as success.
            return num > 0;
        }
        return true;
    }

    /**
     * Stores the result of the last start-up.
     * @param successful The result of the last startUp.
     */
    public void setLastStartUpResult(boolean successful) {
        SharedPreferences p = mContext.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putInt(LastStartUp,successful ? 1 : 0);
        // commit() writes synchronously. Its boolean result is ignored, so a failed write goes
        // unnoticed.
        editor.commit();
    }

    /**
     * Gets whether to sync automatically or manually.
     * @return 0=MANUAL, 1=AUTOMATIC. Defaults to AUTOMATIC.
     */
    public int getSyncSettings() {
        SharedPreferences p = mContext.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        // Returns whatever int was stored. Values outside SYNC_MANUAL and SYNC_AUTOMATIC are not
        // rejected.
        return p.getInt(SyncDataSettings,SYNC_AUTOMATIC);
    }

    /**
     * Stores whether to use Automatic or Manual sync.
     */
    public void setSyncSettings(int syncSettings) {
        SharedPreferences p = mContext.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        // The value is not checked against the SYNC_ constants.
        editor.putInt(SyncDataSettings, syncSettings);
        editor.commit();
    }

    /**
     * Gets the network setting that indicates whether we are allowed to run a Sync.
     * @return int 0 = NONE, 1=WIFI, 2=CELL, 3=ANY. Defaults to ANY.
     */
    public int getNetworkSettings() {
        SharedPreferences p = mContext.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        // Callers should compare against the NETWORK_ constants. Any int written by the setter
        // comes back unchanged.
        return p.getInt(NetworkSettings,SettingsFile.NETWORK_ANY);
    }

    /**
     * Stores the network setting for use for sync.
     * @param networkSettings 0 = NONE, 1=WIFI, 2=CELL, 3=ANY.
     */
    public void setNetworkSettings(int networkSettings) {
        SharedPreferences p = mContext.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        // The value is not checked against the NETWORK_ constants.
        editor.putInt(NetworkSettings, networkSettings);
        editor.commit();
    }

    /**
     * Gets the sync timeout, in minutes. Defaults to 1.
     */
    public int getSyncTimeoutMinutes() {
        SharedPreferences p = mContext.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        // No lower bound is enforced, so zero or negative values are returned as stored.
        return p.getInt(SyncTimeoutMinutes,DefaultSyncTimeoutMinutes);
    }

    /**
     * Stores the sync timeout (in mins).
     */
    public void setSyncTimeoutMinutes(int syncTimeoutMinutes) {
        SharedPreferences p = mContext.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putInt(SyncTimeoutMinutes, syncTimeoutMinutes);
        editor.commit();
    }

    /**
     * Gets the device ID, a UUID in string form persisted in the Preferences file.
     * A new one is created and stored the first time.
     * @return String containing a UUID for the device.
     */
    public String getDeviceId() {
        SharedPreferences p = mContext.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        String deviceId = "";
        // Once the key exists, the stored value is returned as is, even if it is empty.
        if(p.contains(DeviceId)) {
            deviceId = p.getString(DeviceId,"");
        }
        else {
            // Create a new one and store it so that it will continue to be constant.
            SharedPreferences.Editor editor = p.edit();
            // Generated only on the first call and persisted, so later calls return the same ID.
            deviceId = UUID.randomUUID().toString();
            editor.putString(DeviceId, deviceId);
            editor.commit();
        }
        return deviceId;
    }

    public String getPerl5Hash() {
        SharedPreferences p = mContext.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        // Returns null until setPerl5Hash has been called.
        return p.getString(Perl5Hash, null);
    }

    public void setPerl5Hash(String hash) {
        SharedPreferences p = mContext.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putString(Perl5Hash, hash);
        editor.commit();
    }

    public boolean getHasAskedLocationPermission() {
        SharedPreferences p = mContext.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        // Defaults to false until the flag is first stored.
        return p.getBoolean(HasAskedLocationPermission, false);
    }

    public void setHasAskedLocationPermission(boolean value) {
        SharedPreferences p = mContext.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putBoolean(HasAskedLocationPermission, value);
        editor.commit();
    }
}
