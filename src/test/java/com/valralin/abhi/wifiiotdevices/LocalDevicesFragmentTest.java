/*
 * Tests LocalDevicesFragment, the devices screen: its Wi-Fi status line, its handling of network
 * state broadcasts, and how discovered devices become service tiles. A device found by NSD is
 * resolved, then asked for its services through NetworkService, and each known service becomes one
 * tile. The tests also cover a request lost before NetworkService is bound, a failed resolve
 * during a pause, and the mDNS resolver thread that is shut down on pause.
 */
package com.valralin.abhi.wifiiotdevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;

import java.lang.reflect.Field;
import java.net.InetAddress;

import javax.jmdns.impl.JmDNSImpl;

import iot.AndroidHost;
import iot.StandInDevice;

@RunWith(RobolectricTestRunner.class)
public class LocalDevicesFragmentTest {

    /**
     * Renders each adapter position through getView rather than the grid's children, so tiles are
     * read even before layout. Each tile becomes name/device id/icon or name/device id/no icon,
     * joined by spaces.
     */
    private static String tiles(MainActivity activity) {
        GridView grid = activity.findViewById(R.id.service_grid);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < grid.getCount(); i++) {
            android.view.View tile = grid.getAdapter().getView(i, null, grid);
            ImageView icon = tile.findViewById(R.id.grid_image);
            shown.append(((TextView) tile.findViewById(R.id.service_description)).getText()).append('/')
                    .append(((TextView) tile.findViewById(R.id.device_id)).getText()).append('/')
                    .append(shadowOf(icon.getDrawable()).getCreatedFromResId() == 0 ? "no icon" : "icon").append(' ');
        }
        return shown.toString().trim();
    }

    private static TextView wifiStatus(MainActivity activity) {
        return activity.findViewById(R.id.wifiStatusText);
    }

    @Test
    public void opensWithWifiStatusFromSupplicantState() {
        // The status on open comes from the supplicant state: COMPLETED reads as connected in
        // green, while ASSOCIATED reads as not connected in red.
        AndroidHost.wifi(SupplicantState.COMPLETED);
        TextView status = wifiStatus(Robolectric.setupActivity(MainActivity.class));
        assertEquals("Wifi Connected.", status.getText().toString());
        assertEquals(Color.GREEN, status.getCurrentTextColor());

        // A new activity is set up because the status is read when the screen opens.
        AndroidHost.wifi(SupplicantState.ASSOCIATED);
        status = wifiStatus(Robolectric.setupActivity(MainActivity.class));
        assertEquals("Wifi not Connected. Please configure wifi..", status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
    }

    @Test
    public void networkStateBroadcastsSetStatusAndClearGrid() throws Exception {
        try (StandInDevice device = new StandInDevice("dev-1", 0)) {
            MainActivity activity = AndroidHost.start(device);
            Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);

            // Broadcast text differs from the open-time text: no trailing period, and #76FF03
            // instead of Color.GREEN.
            intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            activity.sendBroadcast(intent);
            shadowOf(activity.getMainLooper()).idle();
            assertEquals("Wifi Connected", wifiStatus(activity).getText().toString());
            assertEquals(Color.parseColor("#76FF03"), wifiStatus(activity).getCurrentTextColor());
            // Connecting leaves the three tiles already shown.
            assertEquals(3, ((GridView) activity.findViewById(R.id.service_grid)).getCount());

            intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
            activity.sendBroadcast(intent);
            shadowOf(activity.getMainLooper()).idle();
            assertEquals("Wifi Not Connected. Please check wifi Settings..", wifiStatus(activity).getText().toString());
            assertEquals(Color.RED, wifiStatus(activity).getCurrentTextColor());
            // Losing Wi-Fi empties the grid.
            assertEquals(0, ((GridView) activity.findViewById(R.id.service_grid)).getCount());
        }
    }

    @Test
    public void discoveredDeviceShowsItsServicesAndReReportReplacesThem() throws Exception {
        try (StandInDevice device = new StandInDevice("dev-1", 0)) {
            MainActivity activity = AndroidHost.start(device);
            String expected = "Light/dev-1/icon Timer/dev-1/icon Settings/dev-1/icon";
            assertEquals(expected, tiles(activity));

            // A second discovery of the same device makes the fragment ask again, giving 2
            // requests. The tiles stay three rather than six, so a re-report replaces the device's
            // services.
            AndroidHost.discover(device);
            AndroidHost.await(() -> device.requests.size() == 2);
            AndroidHost.await(() -> tiles(activity).equals(expected));
        }
    }

    @Test
    public void unresolvedDeviceIsAskedAgainAfterResume() throws Exception {
        try (StandInDevice device = new StandInDevice("dev-1", 0)) {
            // No NetworkService yet: Robolectric hands a null binder, so the first request is lost.
            AndroidHost.wifi(SupplicantState.COMPLETED);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            AndroidHost.discover(device);
            shadowOf(controller.get().getMainLooper()).idle();
            // 0 requests: the device was discovered, but its services request reached no one.
            assertEquals(0, device.requests.size());

            AndroidHost.bindNetworkService();
            // Resuming with NetworkService now bound sends the request again, and the tiles
            // appear.
            controller.pause().resume();
            AndroidHost.await(() -> tiles(controller.get()).equals("Light/dev-1/icon Timer/dev-1/icon Settings/dev-1/icon"));
        }
    }

    /**
     * Builds an unresolved entry of the type the fragment discovers, _iot._udp., with no host or
     * port.
     */
    private static NsdServiceInfo service(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType("_iot._udp.");
        return info;
    }

    /** A failed resolve ends its task, and a task that starts after a pause still resolves. */
    @Test
    public void resolvingGoesOnAfterAFailureAndAPause() throws Exception {
        try (StandInDevice device = new StandInDevice("dev-1", 0)) {
            AndroidHost.wifi(SupplicantState.COMPLETED);
            AndroidHost.bindNetworkService();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            ShadowNsdManager nsd = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE));
            NsdServiceInfo failing = service("gone");
            NsdServiceInfo found = service("dev-1");
            // The fragment's own discovery listener, registered during setup, so the calls below
            // reach it as if NSD had found both services.
            NsdManager.DiscoveryListener discovery = nsd.getDiscoveryListeners("_iot._udp.").get(0);
            discovery.onServiceFound(failing);
            discovery.onServiceFound(found);
            // Waits until the fragment, from its background task, has started resolving the
            // failing entry.
            AndroidHost.await(() -> nsd.getResolveListeners(failing) != null);

            // The failure is delivered while paused, and the found entry's resolve must still
            // start afterwards.
            controller.pause();
            nsd.getResolveListeners(failing).get(0).onResolveFailed(failing, NsdManager.FAILURE_INTERNAL_ERROR);
            AndroidHost.await(() -> nsd.getResolveListeners(found) != null);
            NsdServiceInfo resolved = service("dev-1");
            // A loopback host and the device's port let the fragment reach the device once the
            // entry is resolved.
            resolved.setHost(InetAddress.getLoopbackAddress());
            resolved.setPort(device.port());
            nsd.getResolveListeners(found).get(0).onServiceResolved(resolved);
            controller.resume();
            AndroidHost.await(() -> tiles(controller.get()).equals("Light/dev-1/icon Timer/dev-1/icon Settings/dev-1/icon"));
        }
    }

    @Test
    public void mdnsListenerLogsAnnouncedDeviceAndClosesOnPause() throws Exception {
        try (StandInDevice device = new StandInDevice("dev-mdns", 0)) {
            AndroidHost.wifi(SupplicantState.COMPLETED);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            // The device announces itself by mDNS, and the fragment's JmDNS listener must register
            // hearing it.
            device.announce();
            AndroidHost.await(() -> AndroidHost.mdnsListenerHeard(device));

            Thread resolver = ((LocalDevicesFragment) controller.get().getSupportFragmentManager()
                    .findFragmentById(R.id.container)).mDnsResolverThread;
            controller.pause();
            // Pausing ends the resolver thread; join waits up to 15 seconds for it.
            resolver.join(15000);
            // The thread's private jmDNS field is read by reflection, and its JmDNS instance must
            // be canceled, the state JmDNS enters once closed.
            Field jmdns = resolver.getClass().getDeclaredField("jmDNS");
            jmdns.setAccessible(true);
            assertTrue(((JmDNSImpl) jmdns.get(resolver)).isCanceled());
        }
    }
}
