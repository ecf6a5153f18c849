/*
 * Static handlers for the app-level actions routed by CapiBridge.execute: startup, network check,
 * about info, settings, log upload, JavaScript logging and opening the system settings screen.
 * Settings are read from and written to SettingsFile. The sync timeout is also pushed into
 * RestHandler, both at initialize and whenever settings are saved. Most handlers answer on the
 * callback and return true once handled; read failures are logged, answered with an error, and
 * return false.
 */
package com.daldalia.capi.cordova;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.daldalia.capi.perl.PerlResolver;
import com.daldalia.capi.storage.SettingsFile;
import com.daldalia.capi.tasks.UploadLogFileTask;
import com.daldalia.capi.utils.CapiTrace;
import com.daldalia.capi.utils.RestHandler;
import com.daldalia.capi.utils.Utils;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsMethods {
    /**
     * Keys of the JSON object that getSettings returns.
     */
    private static final String CellularKey = "cellular";
    private static final String AutoSyncKey = "auto_sync";
    private static final String SyncTimeoutMinutesKey = "sync_timeout_minutes";
    private static final String SdkKey = "device_sdk";

    /**
     * Log levels sent by JavaScript as the first argument of logmessage.
     */
    private static final int INFO = 0;
    private static final int WARNING = 1;
    private static final int ERROR = 2;

    /**
     * canConnectNetwork has three outcomes: true answers with an empty object, false with a
     * no-connection error, and null with an error pointing at the settings. The method returns
     * true in all three cases because the request was handled, and false only if the check throws.
     */
    public static boolean hasNetwork(final CapiBridge capi, final CallbackContext callbackContext){
        boolean success;
        try {
            Boolean hasInternet = Utils.canConnectNetwork(capi.cordova.getActivity());
            if(hasInternet != null && hasInternet) {
                capi.objectResponse(callbackContext, new JSONObject());
            }
            else if(hasInternet != null && !hasInternet){
                capi.errorResponse(callbackContext, "No internet connection is available. Please connect to the internet and try again.");
            }
            else{
                capi.errorResponse(callbackContext, "No internet connection is available based on your settings. Please modify your settings and try again.");
            }
            success = true;
        } catch(Exception e) {
            CapiTrace.WriteError(e, "Unable to check internet connectivity.");
            capi.errorResponse(callbackContext, "Unable to check internet connectivity.");
            success = false;
        }

        return success;
    }

    /**
     * Sends no success response itself; the callback is handed to the queued PerlResolver.
     */
    public static boolean initialize(final CapiBridge capi, final CallbackContext callbackContext){
        boolean success;
        try {
            Map<String, Object> aboutInfo = Utils.getAboutInfo(capi.cordova.getActivity());
            String appVersion = (String)aboutInfo.get("capi_version");
            String deviceId = (String)aboutInfo.get("device_id");
            String deviceOs = (String)aboutInfo.get("device_os");
            CapiTrace.WriteInfo("Initializing.");
            CapiTrace.WriteInfo(String.format("App Version: %s", appVersion));
            CapiTrace.WriteInfo(String.format("DeviceId: %s", deviceId));
            CapiTrace.WriteInfo(String.format("DeviceOs: %s", deviceOs));

            SettingsFile settingsFile = new SettingsFile(capi.cordova.getActivity());
            int syncTimeoutMinutes = settingsFile.getSyncTimeoutMinutes();
            // Applied before PerlResolver is scheduled, so any request made from here on uses the
            // saved timeout.
            RestHandler.setWebRequestTimeout(syncTimeoutMinutes);

            capi.scheduleTask(new PerlResolver(capi, callbackContext));
            success = true;
        } catch(Exception e) {
            CapiTrace.WriteError(e, "Unable to initialize.");
            capi.errorResponse(callbackContext, "Unable to initialize.");
            success = false;
        }

        return success;
    }

    public static boolean getAbout(final CapiBridge capi, final CallbackContext callbackContext){
        boolean success;

        try {
            JSONObject aboutInfo = new JSONObject();
            // Copies every about entry unchanged. This is the same map that initialize reads
            // capi_version, device_id and device_os from.
            for (Map.Entry<String, Object> stringObjectEntry : Utils.getAboutInfo(capi.cordova.getActivity()).entrySet()) {
                aboutInfo.put(stringObjectEntry.getKey(), stringObjectEntry.getValue());
            }

            capi.objectResponse(callbackContext, aboutInfo);
            success = true;
        } catch(JSONException | PackageManager.NameNotFoundException e) {
            CapiTrace.WriteError(e, "Unable to get about page info.");
            capi.errorResponse(callbackContext, "Unable to get about page info.");
            success = false;
        }

        return success;
    }

    public static boolean getSettings(final CapiBridge capi, final CallbackContext callbackContext){
        JSONObject obj = new JSONObject();
        boolean success;
        try{
            SettingsFile settingsFile = new SettingsFile(capi.cordova.getActivity());
            int networkSettings = settingsFile.getNetworkSettings();
            int syncSettings = settingsFile.getSyncSettings();
            int syncTimeoutMinutes = settingsFile.getSyncTimeoutMinutes();

            // cellular is true only when all bits of NETWORK_CELLULAR are set in the stored flags,
            // so a value that includes other bits as well still counts.
            obj.put(CellularKey, (networkSettings & SettingsFile.NETWORK_CELLULAR) == SettingsFile.NETWORK_CELLULAR);
            // auto_sync needs an exact match with SYNC_AUTOMATIC; any other stored value reports
            // false.
            obj.put(AutoSyncKey, syncSettings == SettingsFile.SYNC_AUTOMATIC);
            obj.put(SyncTimeoutMinutesKey, syncTimeoutMinutes);
            obj.put(SdkKey, Build.VERSION.SDK_INT);

            capi.objectResponse(callbackContext, obj);

            success = true;
        }
        catch (JSONException e){
            CapiTrace.WriteError(e, "Unable to get settings.");
            capi.errorResponse(callbackContext, "Unable to get settings.");
            success = false;
        }

        return success;
    }

    /**
     * args are [autoSync, useCellularData, syncTimeoutMinutes]. For example, [true, false, 10]
     * stores NETWORK_WIFI, SYNC_AUTOMATIC and 10 minutes. All three arguments are read before
     * anything is written, so an unreadable argument leaves the stored settings unchanged.
     */
    public static boolean saveSettings(final CapiBridge capi, final CallbackContext callbackContext, JSONArray args){
        JSONObject obj = new JSONObject();
        boolean success;

        try{
            boolean autoSync = args.getBoolean(0);
            boolean useCellularData = args.getBoolean(1);
            int syncTimeoutMinutes = args.getInt(2);
            // Bit 2 allows cellular data
            int networkFlags = useCellularData ? SettingsFile.NETWORK_ANY : SettingsFile.NETWORK_WIFI;
            int syncFlags = autoSync ? SettingsFile.SYNC_AUTOMATIC : SettingsFile.SYNC_MANUAL;

            SettingsFile settings = new SettingsFile(capi.cordova.getActivity());
            settings.setNetworkSettings(networkFlags);
            settings.setSyncSettings(syncFlags);
            settings.setSyncTimeoutMinutes(syncTimeoutMinutes);

            // Takes effect immediately; without this line the new timeout would reach RestHandler
            // only at the next initialize.
            RestHandler.setWebRequestTimeout(syncTimeoutMinutes);

            obj.put("result", true);

            capi.objectResponse(callbackContext, obj);

            success = true;
        }
        catch (JSONException e){
            CapiTrace.WriteError(e, "Unable to save settings.");
            capi.errorResponse(callbackContext, "Unable to save settings.");
            success = false;
        }

        return success;
    }

    /**
     * args are [description, adminEmail, contactInfo]. The upload task starts directly rather than
     * through the bridge's queue.
     */
    public static boolean sendLogs(final CapiBridge capi, final CallbackContext callbackContext, JSONArray args){
        boolean success;
        try{
            String description = args.getString(0);
            String adminEmail = args.getString(1);
            String contactInfo = args.getString(2);
            new UploadLogFileTask(capi, callbackContext, description, adminEmail, contactInfo).execute();
            success = true;
        }
        catch (JSONException e){
            CapiTrace.WriteError(e, "Unable to send logs.");
            capi.errorResponse(callbackContext, "Unable to send logs.");
            success = false;
        }

        return success;
    }

    /**
     * args are [level, message]. No response is ever sent on callbackContext.
     */
    public static boolean logJavaScriptMessage(final CapiBridge capi, final CallbackContext callbackContext, JSONArray args) {
        try {
            int logLevel = args.getInt(0);
            String message = args.getString(1);
            switch (logLevel) {
                case INFO:
                    CapiTrace.WriteInfo(String.format("Logging info from JavaScript: %s", message));
                    break;
                case WARNING:
                    CapiTrace.WriteWarning(String.format("Logging warning from JavaScript: %s", message));
                    break;
                case ERROR:
                    CapiTrace.WriteError(String.format("Logging error from JavaScript: %s", message));
                    break;
                // Unknown levels, for example 5, are logged as info.
                default:
                    CapiTrace.WriteInfo(String.format("Logging info from JavaScript: %s", message));
                    break;
            }
        } catch (Exception e) {
            CapiTrace.WriteError(e, "Unable to write JavaScript log message.");
        }

        // Always reports success, even if the message could not be logged.
        return true;
    }

    /**
     * Opens this app's details page in the system settings. It sends no callback result.
     */
    public static boolean systemSettings(CapiBridge capi) {
        Uri packageUri = Uri.fromParts("package", capi.cordova.getActivity().getPackageName(), null);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // These flags keep the settings screen off the back stack and out of the recents list once
        // the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        capi.cordova.getActivity().startActivity(intent);
        return true;
    }
}
