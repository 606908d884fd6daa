/*
 * Tests the Wi-Fi settings screen. It lists scanned networks and shows the connection state from
 * network broadcasts. A tap enables the saved configuration whose SSID is the tapped name in
 * quotes, with others disabled, or shows a toast when there is none. ShadowConnection adds a
 * connected flag to Robolectric's WifiManager, so the test can tell whether the screen
 * disconnected or reconnected.
 */
package com.valralin.abhi.wifiiotdevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Arrays;

import iot.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class WifiSettingsFragmentTest {

    /** Keeps whether Wi-Fi is connected, which Robolectric's WifiManager doesn't. */
    @Implements(WifiManager.class)
    public static class ShadowConnection extends ShadowWifiManager {
        /**
         * Static, so it is shared by every WifiManager instance and must be set by the test before
         * use.
         */
        static boolean connected;

        @Implementation
        protected boolean disconnect() {
            connected = false;
            return true;
        }

        @Implementation
        @Override
        protected boolean reconnect() {
            connected = true;
            // Keeps the base reconnect behaviour after recording the flag.
            return super.reconnect();
        }
    }

    /**
     * Returns the network id addNetwork gives the configuration, for later comparison.
     */
    private static int save(WifiManager wifiManager, String ssid) {
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = ssid;
        return wifiManager.addNetwork(configuration);
    }

    @Test
    @Config(shadows = ShadowConnection.class)
    public void listsScannedNetworksShowsStateAndConnectsToSavedQuotedSsid() {
        WifiManager wifiManager = AndroidHost.wifi(SupplicantState.COMPLETED);
        // Starts connected; opening the screen must leave it connected, which is checked right
        // after.
        ShadowConnection.connected = true;
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.menu_wifi_settings);
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(ShadowConnection.connected);

        // Two configurations, bare HomeNet and "HomeNet" in quotes. The tap must pick the quoted
        // one, the form WifiConfiguration keeps SSIDs in.
        save(wifiManager, "HomeNet");
        int saved = save(wifiManager, "\"HomeNet\"");
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:55", "", -40, 2412),
                ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:66", "", -70, 2437)));
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The connected network's name arrives in extraInfo, quotes included, and is shown as-is
        // after the state.
        shadowOf(info).setExtraInfo("\"HomeNet\"");
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        shadowOf(activity.getMainLooper()).idle();

        assertEquals("CONNECTED to \"HomeNet\"", ((TextView) activity.findViewById(R.id.wifiStatusValue)).getText().toString());
        ListView list = activity.findViewById(R.id.wifiListView);
        // Both scan results become rows, in scan order, each showing the bare SSID.
        assertEquals(2, list.getAdapter().getCount());
        TextView firstSsid = list.getAdapter().getView(0, null, list).findViewById(R.id.ssid);
        assertEquals("HomeNet", firstSsid.getText().toString());

        list.performItemClick(null, 0, 0);
        // enableNetwork got the quoted configuration's id, and second being true means the other
        // networks were to be disabled.
        assertEquals(saved, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);
        assertEquals(true, shadowOf(wifiManager).getLastEnabledNetwork().second);
        assertTrue(ShadowConnection.connected);

        // Cafe has no saved configuration, so the screen only shows a toast and the connection is
        // untouched.
        list.performItemClick(null, 1, 0);
        assertEquals("No saved configuration for ssid: Cafe", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowConnection.connected);
    }
}
