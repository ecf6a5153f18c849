/*
 * Starts the app's Cordova activity: it installs a wrapped hostname verifier, prepares the
 * projects folder and Perl setup, and, if the previous start never finished, deletes web view data
 * and cache first. A start-up flag in SettingsFile brackets each start. The data URI of a
 * non-launcher intent is kept in CachedUri, and location permission is asked about only while a
 * saved flag is unset. A JettyFacade server rooted at the projects folder is started before the
 * launch URL loads and is stopped in onDestroy. The running study and the server field are guarded
 * by the activity's lock.
 */
package com.daldalia.capi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.daldalia.capi.android.ExtendedHostNameVerifier;
import com.daldalia.capi.cgi.JettyFacade;
import com.daldalia.capi.perl.PerlConfig;
import com.daldalia.capi.storage.SettingsFile;
import com.daldalia.capi.storage.Study;
import com.daldalia.capi.utils.CapiTrace;
import com.daldalia.capi.utils.FileUtils;
import com.daldalia.capi.utils.PermissionHelper;
import com.daldalia.capi.utils.UnhandledExceptionLogger;

import java.io.File;

import javax.net.ssl.HttpsURLConnection;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    /**
     * Static reference, set to the instance that last ran bootstrap.
     */
    public static MainActivity ActiveActivity;

    /**
     * Current server, or null when none exists; it is replaced only under the activity lock, by
     * startJetty and stopJetty.
     */
    private JettyFacade jetty;
    private Study runningStudy;

    /**
     * Stays null for launcher starts; see the intent check in onCreate.
     */
    public Uri CachedUri;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.init();
        // Creates the projects folder that startJetty later serves as its web root, so it must run
        // before the server starts.
        bootstrap();
        CapiTrace.Initialize(this);
        // From here on, an uncaught exception on any thread goes to UnhandledExceptionLogger.
        Thread.setDefaultUncaughtExceptionHandler(new UnhandledExceptionLogger());

        SettingsFile settings = new SettingsFile(this);
        // False means an earlier launch set the flag to false below but never got as far as
        // setting it back to true, so leftover web view state is wiped before going on.
        boolean lastStartCompleted = settings.getLastStartUpResult();
        if (!lastStartCompleted) {
            CapiTrace.WriteError("SYSTEM_RETRY Restoring CAPI to initial state");
            try {
                String baseDirectory = this.getApplicationInfo().dataDir;

                FileUtils.deleteDirectory(new File(baseDirectory + File.separator + "app_database"));
                FileUtils.deleteDirectory(new File(baseDirectory + File.separator + "app_webview"));
                FileUtils.deleteDirectory(new File(baseDirectory + File.separator + "app_inAppBrowserDB"));

                // Each entry in the cache directory, file or folder, is passed to deleteDirectory.
                File[] cacheFiles = this.getCacheDir().listFiles();
                for(File file : cacheFiles) {
                    FileUtils.deleteDirectory(file);
                }

                // The Chromium web view preferences file is removed too, but only if it is
                // present.
                File webViewPrefsFile = new File(baseDirectory + File.separator + "shared_prefs"  + File.separator + "WebViewChromiumPrefs.xml");
                if (webViewPrefsFile.exists()) {
                    webViewPrefsFile.delete();
                }
            } catch (Exception e) {
                // A failed reset shows the dialog and returns, skipping the flag update, server
                // start and page load, so the flag stays false and the next launch tries the reset
                // again.
                ShowSystemError(e);
                return;
            }
        }
        // Marks this start as in progress; if the app dies before the flag is set to true again,
        // the next onCreate runs the reset.
        settings.setLastStartUpResult(false);

        Intent intent = getIntent();
        if (intent!= null){
            // A launcher start carries no link to keep; any other action, such as a view intent,
            // has its data URI cached.
            if(!Intent.ACTION_MAIN.equals(intent.getAction())) {
                CachedUri = intent.getData();
            }
        }

        settings.setLastStartUpResult(true);

        // Asks for location permission only while the saved flag is unset, and the flag is saved
        // whether or not the request was made or granted.
        if (!settings.getHasAskedLocationPermission()) {
            if(!PermissionHelper.hasLocationPermission()) {
                PermissionHelper.requestLocationPermission();
            }
            settings.setHasAskedLocationPermission(true);
        }

        try {
            // A server failure shows the error dialog, but the launch URL is still loaded.
            startJetty();
        } catch (Exception ex) {
            ShowSystemError(ex);
        }
        super.loadUrl(this.launchUrl);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stopping the server here keeps the server started in onCreate from running after the
        // activity is gone.
        stopJetty();
    }

    /**
     * Logs the error and shows a dialog; pressing OK finishes the activities in this task's
     * affinity and ends the process with exit code 1.
     */
    private void ShowSystemError(Exception e) {
        CapiTrace.WriteError(e, "SYSTEM_RETRY Couldn't restore to initial state");
        // Held in a local so the anonymous listener can reach the activity.
        Activity thisActivity = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
        builder.setTitle("System Start Error");
        builder.setMessage("Please try restarting the app.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                thisActivity.finishAffinity();
                System.exit(1);
            }
        });
        builder.create().show();
    }

    private void bootstrap() {
        // Every later HttpsURLConnection uses ExtendedHostNameVerifier, which is handed the
        // previous default verifier.
        HttpsURLConnection.setDefaultHostnameVerifier(new ExtendedHostNameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()));
        ActiveActivity = this;

        // This is the same path that startJetty serves. If mkdirs fails, the dialog is shown, but
        // bootstrap still goes on to PerlConfig.Init.
        File projectsFolder = new File(this.getFilesDir() + "/projects");
        // If the folder doesn't exist, create it.
        if(!projectsFolder.exists()) {
            if (!projectsFolder.mkdirs()){
                Exception ex = new Exception(String.format("Unable to create directory at '%s'", projectsFolder.getPath()));
                ShowSystemError(ex);
            }
        }

        PerlConfig.Init(this);
    }

    /**
     * Synchronized with the setter and the server methods, so a reader on another thread sees the
     * last study that was set.
     */
    public synchronized Study getRunningStudy() {
        return runningStudy;
    }

    public synchronized void setRunningStudy(Study runningStudy) {
        this.runningStudy = runningStudy;
    }

    /**
     * Stops any earlier server first, so at most one JettyFacade is held; exceptions from
     * construction or start propagate to onCreate.
     */
    private synchronized void startJetty() throws Exception{
        stopJetty();
        File webroot = new File(this.getFilesDir() + File.separator + "projects");

        this.jetty = new JettyFacade(webroot);
        this.jetty.start();
    }

    /**
     * Does nothing when no server exists. A failing stop is only logged, and the field is cleared
     * in finally either way, so the next start creates a fresh server.
     */
    private synchronized void stopJetty(){
        if (this.jetty != null){
            try{
                this.jetty.stop();
            }
            catch (Exception e) {
                CapiTrace.WriteError(e, "Unable to stop jetty.");
            }
            finally {
                this.jetty = null;
            }
        }

    }
}
