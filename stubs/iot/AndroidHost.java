package iot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.widget.GridView;

import com.valralin.abhi.wifiiotdevices.MainActivity;
import com.valralin.abhi.wifiiotdevices.NetworkService;
import com.valralin.abhi.wifiiotdevices.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the parts of an Android host that Robolectric leaves out, for the start and the
 * tests: it creates NetworkService and hands its binder to bindService, gives the Wi-Fi connection
 * this machine's address, and answers NSD discovery and resolving with stand-in devices.
 */
public final class AndroidHost {
    private static final String NSD_TYPE = "_iot._udp.";
    /** The NetworkService that bindService hands out, for tests to look into. */
    public static NetworkService networkService;

    private AndroidHost() {
    }

    /** Opens MainActivity with Wi-Fi connected and NetworkService bound, and finds the devices. */
    public static MainActivity start(StandInDevice... devices) {
        wifi(SupplicantState.COMPLETED);
        bindNetworkService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        discover(devices);
        GridView grid = activity.findViewById(R.id.service_grid);
        await(() -> grid.getCount() == 3 * devices.length);
        return activity;
    }

    public static IBinder bindNetworkService() {
        Application app = RuntimeEnvironment.getApplication();
        NetworkService service = networkService = Robolectric.setupService(NetworkService.class);
        IBinder binder = service.onBind(new Intent(app, NetworkService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetworkService.class), binder);
        return binder;
    }

    public static WifiManager wifi(SupplicantState state) {
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(info).setSupplicantState(state);
        shadowOf(wifiManager).setConnectionInfo(info);
        return wifiManager;
    }

    /** Reports each device to the app's discovery and answers its resolve before the next one. */
    public static void discover(StandInDevice... devices) {
        ShadowNsdManager nsd = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE));
        for (StandInDevice device : devices) {
            NsdServiceInfo found = new NsdServiceInfo();
            found.setServiceName(device.deviceId);
            found.setServiceType(NSD_TYPE);
            int resolving = resolveListeners(nsd, found).size();
            for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners(NSD_TYPE))
                listener.onServiceFound(found);
            await(() -> resolveListeners(nsd, found).size() > resolving);
            NsdServiceInfo resolved = new NsdServiceInfo();
            resolved.setServiceName(device.deviceId);
            resolved.setServiceType(NSD_TYPE);
            resolved.setHost(InetAddress.getLoopbackAddress());
            resolved.setPort(device.port());
            List<NsdManager.ResolveListener> listeners = resolveListeners(nsd, found);
            listeners.get(listeners.size() - 1).onServiceResolved(resolved);
        }
    }

    private static List<NsdManager.ResolveListener> resolveListeners(ShadowNsdManager nsd, NsdServiceInfo info) {
        List<NsdManager.ResolveListener> listeners = nsd.getResolveListeners(info);
        return listeners == null ? Collections.emptyList() : listeners;
    }

    /** Whether the app's JmDNS listener (LocalDevicesFragment.MDnsResolver) logged the device. */
    public static boolean mdnsListenerHeard(StandInDevice device) {
        return ShadowLog.getLogsForTag("FRAG_LOCAL_DEVICE").stream()
                .anyMatch(log -> log.msg.startsWith("Service resolved: ") && log.msg.contains(device.deviceId));
    }

    /** Runs the main looper, where the app's handlers get what other threads send, until done. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for the app");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
