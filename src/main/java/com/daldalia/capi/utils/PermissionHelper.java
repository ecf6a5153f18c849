/*
 * Checks and requests location permission against the activity held in
 * MainActivity.ActiveActivity; the answer to a request comes back tagged with LocationRequestCode.
 */
package com.daldalia.capi.utils;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.daldalia.capi.MainActivity;

public class PermissionHelper {

    public static final int LocationRequestCode = 374687;

    /**
     * Only fine location counts here, although the request asks for coarse and fine.
     */
    public static boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(MainActivity.ActiveActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationPermission() {
        ActivityCompat.requestPermissions(MainActivity.ActiveActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, LocationRequestCode);
    }

}
