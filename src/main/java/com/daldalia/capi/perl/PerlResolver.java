/*
 * Runs as a queued ITask that re-extracts the Perl library zip when the extracted directory is
 * missing or the hash recorded in SettingsFile differs from PerlConfig.PerlLibZipHash. A progress
 * overlay is shown around the check and hidden in a finally block even when extraction throws. The
 * exception is left to ITask, which reports its generic install message.
 */
package com.daldalia.capi.perl;

import com.daldalia.capi.cordova.CapiBridge;
import com.daldalia.capi.interfaces.ITask;
import com.daldalia.capi.storage.SettingsFile;
import com.daldalia.capi.utils.CapiTrace;
import com.daldalia.capi.utils.FileUtils;

import org.apache.cordova.CallbackContext;

/**
 * Extracts the bundled Perl libraries when they are missing or out of date, showing a progress overlay meanwhile.
 */
public class PerlResolver extends ITask {

    public PerlResolver(CapiBridge capi, CallbackContext callbackContext) {
        super(capi, callbackContext);
    }

    @Override
    protected void run() throws Exception {
        SettingsFile settingsFile = new SettingsFile(mCapi.cordova.getActivity());
        try {
            mCapi.executeJavascript("ShowProgressOverlayWithMessage('Initializing app');");
            boolean hashIsMatch = getHashIsMatch(settingsFile);
            if (!hashIsMatch) {
                extractPerl5(settingsFile);
                CapiTrace.WriteInfo(String.format("Perl5 was extracted from %s to %s.", PerlConfig.PerlLibZipPath, PerlConfig.PerlLibDirectory));
            }
        } finally {
            mCapi.executeJavascript("HideProgressOverlay();");
        }
    }

    /**
     * Returns false when the directory is absent or no hash was stored, so a fresh install always
     * extracts.
     */
    private boolean getHashIsMatch(SettingsFile settingsFile) {
        if (!PerlConfig.PerlLibDirectory.exists()) {
            return false;
        }
        String hash = settingsFile.getPerl5Hash();
        if (hash == null) {
            return false;
        } else {
            return hash.equals(PerlConfig.PerlLibZipHash);
        }
    }

    /**
     * Both directories are cleared before unzipping so no files from an earlier layout remain. The
     * new hash is saved only after unzip returns without throwing.
     */
    private void extractPerl5(SettingsFile settingsFile) throws Exception {
        // Make sure the prior version's perl directory is removed.
        FileUtils.deleteDirectory(PerlConfig.LegacyPerlDirectory);
        FileUtils.deleteDirectory(PerlConfig.PerlLibDirectory);
        FileUtils.unzip(PerlConfig.PerlLibZipPath, PerlConfig.PerlLibDirectory);
        settingsFile.setPerl5Hash(PerlConfig.PerlLibZipHash);
    }
}
