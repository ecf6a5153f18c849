/*
 * Gathers device and app details, decides whether the network may be used, creates external
 * storage folders, and builds process environments for running the bundled Perl interpreter.
 * getAboutInfo and getAboutLogInfo read free space, package version and build fields the same way.
 * The log variant also runs perl -V through ExecutePerlDashV, which builds its environment with
 * getEnvArray and reads output with StreamUtils. canConnectNetwork combines the stored network
 * setting with the connection helpers, all of which look only at the active network.
 */
package com.daldalia.capi.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.DisplayMetrics;

import com.google.gson.Gson;
import com.daldalia.capi.Models.LogUploadApiRequest;
import com.daldalia.capi.perl.PerlConfig;
import com.daldalia.capi.storage.SettingsFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class Utils {

    public static final String API_ENDPOINT = "capi.pl";
    /**
     * Buffer length shared by the StreamUtils copy methods.
     */
    public static final int BUFFER_SIZE = 4096;
    /**
     * Computed once when the class loads, and returned unchanged by GetDeviceOS.
     */
    private static final String deviceOs = String.format("Android %s", Build.VERSION.RELEASE);

    /**
     * One Gson instance shared by callers.
     */
    public static final Gson gson = new Gson();

    public static String getCapiUrl(URI capiUrl) {

        return String.format("%s://%s/%s", capiUrl.getScheme(), capiUrl.getAuthority(), API_ENDPOINT);

    }

    /**
     * This method is to get the device OS
     * @return deviceOs
     */
    public static String GetDeviceOS() {
        return deviceOs;
    }

    public static Map<String, Object> getAboutInfo(Context context) throws PackageManager.NameNotFoundException {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // The cast makes the multiplication run in long, so block size times block count cannot
        // overflow int on large storage.
        long bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
        String availableFreeSpace = Formatter.formatFileSize(context, bytesAvailable);

        SettingsFile settings = new SettingsFile(context);

        PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        int versionNumber = pinfo.versionCode;
        String versionName = pinfo.versionName;

        Map<String, Object> aboutInfo = new HashMap<>();

        // Version text is versionName, a dot, then versionCode, so name "2.1" with code 57 gives
        // "2.1.57".
        aboutInfo.put("capi_version", String.format("%s.%s", versionName, versionNumber));
        aboutInfo.put("device_id",  settings.getDeviceId());
        aboutInfo.put("device_freespace",  availableFreeSpace);
        aboutInfo.put("device_os", GetDeviceOS());
        aboutInfo.put("device_sdk", Build.VERSION.SDK_INT);
        aboutInfo.put("device_model",  Build.MODEL);
        aboutInfo.put("device_manufacturer",  Build.MANUFACTURER);
        aboutInfo.put("device_abis",  StringUtils.join(",", Build.SUPPORTED_ABIS));

        return aboutInfo;
    }

    public static LogUploadApiRequest getAboutLogInfo(Context context) throws PackageManager.NameNotFoundException {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
        String availableFreeSpace = Formatter.formatFileSize(context, bytesAvailable);

        SettingsFile settings = new SettingsFile(context);

        PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        int versionNumber = pinfo.versionCode;
        String versionName = pinfo.versionName;

        LogUploadApiRequest aboutInfo = new LogUploadApiRequest();

        aboutInfo.DeviceId = settings.getDeviceId();
        aboutInfo.DeviceOS = GetDeviceOS();
        aboutInfo.AppVersion = String.format("%s.%s", versionName, versionNumber);
        aboutInfo.DeviceModel = Build.MODEL;
        aboutInfo.DeviceManufacturer = Build.MANUFACTURER;
        aboutInfo.Abis = StringUtils.join(",", Build.SUPPORTED_ABIS);
        aboutInfo.FreeSpace = availableFreeSpace;
        // Starts a Perl process and blocks until its output is read, so this call is slower than
        // getAboutInfo.
        aboutInfo.PerlDashV = ExecutePerlDashV();


        return aboutInfo;
    }

    /**
     * Returns a three-state Boolean: true when the setting allows the current connection, false
     * when it does not, and null when the active connection is cellular but the setting does not
     * allow cellular. Callers that unbox the result must handle null.
     */
    public static Boolean canConnectNetwork(Context context)
    {
        SettingsFile settings = new SettingsFile(context);
        // check if we can connect to the internet
        int pref_networkSettings = settings.getNetworkSettings();
        Boolean pref_readyToConnect = false;

        if (pref_networkSettings == SettingsFile.NETWORK_NONE) { // never connect
            return pref_readyToConnect;
        }

        // NETWORK_ANY can only succeed here. With no active network it falls through to false.
        if (pref_networkSettings == SettingsFile.NETWORK_ANY && isNetworkAvailable(context)) { // any network
            pref_readyToConnect = true;
        }

        if (!pref_readyToConnect && pref_networkSettings == SettingsFile.NETWORK_WIFI) { // WIFI only
            pref_readyToConnect = isConnectedWifi(context);
        }

        // NETWORK_CELLULAR with no cellular connection ends as false, never null.
        if (!pref_readyToConnect && pref_networkSettings == SettingsFile.NETWORK_CELLULAR) { // cell only
            pref_readyToConnect = isConnectedCellular(context);
        }
        else if (!pref_readyToConnect && isConnectedCellular(context)) {
            // For example, NETWORK_WIFI with the phone on mobile data makes isConnectedWifi false,
            // skips the cellular-only branch, and lands here.
            pref_readyToConnect = null; //a cell connection exists, but network settings say not to use it
        }

        return pref_readyToConnect;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isConnectedCellular(Context context){
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        boolean result = false;

        if (networkInfo == null || !networkInfo.isConnected()) {
                result = false;
        } else {
            // Only the active network's type is checked, so mobile data with Wi-Fi also up reads
            // as not cellular when Wi-Fi is the active one.
            int networkType = networkInfo.getType();
            if(networkType == ConnectivityManager.TYPE_MOBILE || networkType == ConnectivityManager.TYPE_MOBILE_DUN) {
                result = true;
            } else{
                result = false;
            }
        }

        return  result;
    }

    public static boolean isConnectedWifi(Context context){
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        boolean result = false;

        if (networkInfo == null || !networkInfo.isConnected()) {
            result = false;
        } else {
            int networkType = networkInfo.getType();
            // WiMAX counts as Wi-Fi for the Wi-Fi-only setting.
            if(networkType == ConnectivityManager.TYPE_WIFI || networkType == ConnectivityManager.TYPE_WIMAX) {
                result = true;
            } else{
                result = false;
            }
        }

        return  result;
    }

    public static File createDirectoryOnExternalStorage(String dirName) throws IOException {

        File dir = null;
        // Never returns null. The directory is returned whether it was just created or already
        // existed, and unmounted storage or a failed mkdirs throws IOException instead.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), dirName);
            if ( !dir.exists() ) {
                if ( !dir.mkdirs() ) {
                    throw new IOException("Could not create directory on external storage.");
                }
            }
         }
         else {
            throw new IOException("External storage is not available.");
         }

        return dir;
    }

    public static String[] getEnvArray(Map<String, String> environmentVariables){
        String[] result = new String[environmentVariables.size()];
        int i = 0;

        for(Map.Entry<String, String> entry : environmentVariables.entrySet()){
            // Produces KEY=VALUE strings in the map's iteration order, the form Runtime.exec
            // expects for its environment array.
            result[i] = entry.getKey() + "=" + entry.getValue();
            i++;
        }

        return result;
    }

    private static String ExecutePerlDashV() {

        String result = "Perl -V crashed.";
        String tempResult;
        Process process = null;

        try {
            Map<String, String> environmentVariables = new HashMap<String, String>();
            // Passing an environment array to exec replaces the inherited environment, so the Perl
            // process sees only PERL5LIB.
            environmentVariables.put("PERL5LIB", PerlConfig.PerlLibDirectory.getPath());

            process = Runtime.getRuntime().exec(new String[]{PerlConfig.PerlExePath.getPath() , "-V"}, getEnvArray(environmentVariables));

            try (InputStream inputStream = process.getInputStream()) {
                tempResult = StreamUtils.readToString(inputStream);
            }

            // fall back to the error output when nothing was written to standard output
            if (tempResult == null || tempResult.equals("")) {
                try (InputStream inputStream = process.getErrorStream()) {
                    tempResult = StreamUtils.readToString(inputStream);
                }
            }
            result = tempResult;
            // readToString gives an empty string for a stream with no output, so this message
            // covers a process that printed nothing to either stream.
            if (result == null || result.equals("")) {
                result = "Perl -V was unable to produce a StandardOutput or StandardError result.";
            }
        }
        catch(Exception ex){
            // The exception is only logged, so result keeps its initial text, which is still
            // trimmed and returned.
            CapiTrace.WriteError(ex, "Perl -V crashed.");
        }
        // cleanup
        finally {
            if(process != null){
                // Destroyed in every outcome, so a hung or finished Perl process is not left
                // running.
                process.destroy();
            }
        }

        return result.trim();
    }

    public static String JoinEnvironment(final Map<String,String> environmentVariables){
        StringBuilder stringBuilder = new StringBuilder();
        for(Map.Entry<String, String> entry : environmentVariables.entrySet()){
            // Each entry renders as KEY='value', for example A='1' B='2', with the value not escaped.
            if (stringBuilder.length() > 0) {
                stringBuilder.append(' ');
            }
            stringBuilder.append(String.format("%s='%s'", entry.getKey(), entry.getValue()));
        }
        return stringBuilder.toString();
    }


    public static long getUnixTimeStamp() {

        // Integer division truncates the milliseconds, so 1999 ms gives 1.
        return System.currentTimeMillis() / 1000L;
    }

    public static int GetScreenWidth(Activity currentActivity) {
        DisplayMetrics metrics = new DisplayMetrics();
        currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Width in physical pixels of the default display, read through the activity's window
        // manager.
        return metrics.widthPixels;
    }
}
