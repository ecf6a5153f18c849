/*
 * Runs hasnetwork for each of the four network settings, indexed 0 to 3, against an active Wi-Fi
 * network, mobile network or none, set through Robolectric's ConnectivityManager shadow. It
 * compares each message with a table. Rows follow setting order, so the row index passed to
 * setNetworkSettings must stay aligned with the comments. With no network every setting refuses,
 * and mobile data under the Wi-Fi setting is the only case blamed on the settings.
 */
package com.daldalia.capi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.daldalia.capi.storage.SettingsFile;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Utils.canConnectNetwork for each network setting on Wi-Fi, mobile data and no network. */
public class NetworkRulesTest extends JobFixture {
    /**
     * An empty JSON object is the answer when the network may be used.
     */
    private static final String YES = "{}";
    private static final String NO = "No internet connection is available. Please connect to the internet and try again.";
    private static final String NOT_BY_SETTINGS = "No internet connection is available based on your settings. Please modify your settings and try again.";

    @Test
    public void hasNetworkFollowsTheSettingAndTheActiveNetwork() {
        String[][] expected = {
                // Wi-Fi, mobile, none
                {NO, NO, NO},                     // NETWORK_NONE
                {YES, NOT_BY_SETTINGS, NO},       // NETWORK_WIFI
                {NO, YES, NO},                    // NETWORK_CELLULAR
                {YES, YES, NO},                   // NETWORK_ANY
        };
        // -1 marks the no-network column, which is set below as a null active network.
        int[] networks = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, -1};
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int setting = 0; setting < expected.length; setting++) {
            new SettingsFile(app()).setNetworkSettings(setting);
            for (int n = 0; n < networks.length; n++) {
                shadowOf(manager).setActiveNetworkInfo(networks[n] < 0 ? null : ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, networks[n], 0, true, NetworkInfo.State.CONNECTED));
                // The message names the setting and network index, for example "setting 1, network
                // 1" for the Wi-Fi setting on mobile data.
                assertEquals("setting " + setting + ", network " + n, expected[setting][n], call("hasnetwork").last().message);
            }
        }
    }
}
