/*
 * Tests the side effects of MainActivity's start by closing and relaunching it through the
 * fixture's host, with SettingsFile's stored values as the switches. A start marked as not
 * completed clears web view state but not project files, and the clearing start sets the flag back
 * to completed. The Perl library is extracted again only when the stored zip hash differs.
 */
package com.daldalia.capi;

import android.content.Intent;
import android.net.Uri;

import com.daldalia.capi.storage.SettingsFile;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** What a start does beside starting: recovery, the location prompt, the Perl library. */
public class StartupTest extends JobFixture {
    @Test
    public void aStartAfterOneThatDidNotCompleteClearsTheWebViewDataAndCache() throws Exception {
        File dataDir = new File(app().getApplicationInfo().dataDir);
        File webView = new File(dataDir, "app_webview/Default/Cookies");
        File cached = new File(app().getCacheDir(), "page.bin");
        File webViewPrefs = new File(dataDir, "shared_prefs/WebViewChromiumPrefs.xml");
        File project = new File(app().getFilesDir(), "projects/keep.txt");
        // One file in each place a start may clear, plus a project file that must survive.
        for (File file : new File[]{webView, cached, webViewPrefs, project}) {
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), "x");
        }

        // A relaunch after a completed start leaves all of them in place.
        host.close();
        host.launch();
        assertTrue(webView.exists() && cached.exists() && webViewPrefs.exists());

        // Marking the last start as not completed is what makes the next launch clear the web view
        // folder, the cache and WebView's preferences.
        new SettingsFile(app()).setLastStartUpResult(false);
        host.close();
        host.launch();
        assertFalse(new File(dataDir, "app_webview").exists());
        assertFalse(cached.exists());
        assertFalse(webViewPrefs.exists());
        assertTrue(project.exists());
        // The clearing start records itself as completed, so the start after it does not clear
        // again.
        assertTrue(new SettingsFile(app()).getLastStartUpResult());
    }

    @Test
    public void anIntentWithoutActionKeepsItsLinkAndCompletesTheStart() {
        host.close();
        Uri data = Uri.parse(link);
        // An intent with data but no action still completes the start, and its Uri is kept in
        // CachedUri.
        assertEquals(data, host.launch(new Intent(app(), MainActivity.class).setData(data)).CachedUri);
        assertTrue(new SettingsFile(app()).getLastStartUpResult());
    }

    @Test
    public void theLocationPermissionIsAskedForOnce() {
        // The fixture's first launch asked for the location permission; startedActivities drains
        // what was started, so the empty list after the relaunch shows nothing was asked again.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", host.startedActivities().get(0).getAction());
        host.close();
        host.launch();
        assertTrue(host.startedActivities().isEmpty());
    }

    @Test
    public void initializeExtractsThePerlLibraryOnlyWhenItsZipChanged() throws Exception {
        call("initialize");
        File marker = new File(app().getFilesDir(), "perl5/marker");
        Files.writeString(marker.toPath(), "x");
        // The stored hash still matches the zip, so the retry leaves the extracted folder, marker
        // included, as it is.
        call("retryinitialize");
        assertTrue(marker.exists());

        // A stored hash that differs from the zip's makes initialize remove perl5 and extract it
        // again, which drops the marker and restores CapiStub.pm.
        new SettingsFile(app()).setPerl5Hash("an older zip");
        call("initialize");
        assertFalse(marker.exists());
        assertTrue(new File(app().getFilesDir(), "perl5/CapiStub.pm").exists());
    }
}
