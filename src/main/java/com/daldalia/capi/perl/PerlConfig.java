/*
 * Holds the Perl file locations and the SHA-256 hash of the bundled library zip in static fields
 * set by Init. Until Init runs with a Context, every field is null, so callers must call it before
 * reading them.
 */
package com.daldalia.capi.perl;

import android.content.Context;

import com.daldalia.capi.utils.CapiTrace;
import com.daldalia.capi.utils.FileUtils;

import java.io.File;

public class PerlConfig {
    public static File PerlExePath;
    public static File PerlLibZipPath;
    public static File PerlLibDirectory;
    public static File LegacyPerlDirectory;
    public static String PerlLibZipHash;

    public static void Init(Context context) {
        //The Perl executable and library zip are packaged in the native library directory.
        File nativeLibDir = new File(context.getApplicationInfo().nativeLibraryDir);
        PerlExePath = new File(nativeLibDir, "lib..perl..so");
        PerlLibZipPath = new File(nativeLibDir, "lib..perl5..so");
        // The extraction target and the older directory both sit under the app's private files
        // directory.
        PerlLibDirectory = new File(context.getFilesDir(), "perl5");
        LegacyPerlDirectory = new File(context.getFilesDir(), "perl");
        try {
            // A failed hash computation is logged and leaves an empty string rather than null.
            PerlLibZipHash = FileUtils.ComputeSha256Hash(PerlLibZipPath);
        } catch (Exception ex) {
            CapiTrace.WriteError(ex, String.format("Could not compute hash of %s.", PerlLibZipPath));
            PerlLibZipHash = "";
        }
    }
}
