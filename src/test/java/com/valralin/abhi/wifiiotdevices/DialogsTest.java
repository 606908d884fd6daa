/*
 * Drives the three service dialogs end to end. MainActivity is started against a StandInDevice
 * through AndroidHost, a tile in the services grid is tapped, and the dialog's controls are used
 * while the device's received requests and stored state are checked. open waits first for the
 * tiles and then for the dialog's content layout. close checks that after dismissal only the
 * devices screen still holds a binding and a UDP registration. The last two tests cover services
 * from a device discovery didn't find, and the dialogs' response parsers called directly.
 */
package com.valralin.abhi.wifiiotdevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import iot.AndroidHost;
import iot.StandInDevice;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /** Taps the tile showing the service and returns the dialog's view once the device answered. */
    private static View open(MainActivity activity, String serviceName, Class<? extends DialogFragment> dialogClass) {
        GridView grid = activity.findViewById(R.id.service_grid);
        // The grid creates child views only at layout. Waiting until every adapter item has a
        // child keeps the loop below from missing a tile.
        AndroidHost.await(() -> grid.getChildCount() == grid.getCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            // Tiles are matched by their shown description, so serviceName must be the service
            // name the device reported.
            if (((TextView) tile.findViewById(R.id.service_description)).getText().toString().equals(serviceName)) {
                // performItemClick runs the grid's click listener, which shows the dialog. That
                // transaction is committed asynchronously, so the looper is idled before the
                // lookup.
                grid.performItemClick(tile, i, 0);
                shadowOf(activity.getMainLooper()).idle();
                // Dialogs are found by a tag equal to their class's toString(), such as "class
                // com.valralin.abhi.wifiiotdevices.SwitchDialogFragment".
                View view = ((DialogFragment) activity.getSupportFragmentManager()
                        .findFragmentByTag(dialogClass.toString())).getView();
                // Once the content layout is visible, assertions that follow see the state read
                // from the device.
                AndroidHost.await(() -> view.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
                return view;
            }
        }
        throw new AssertionError("no tile " + serviceName);
    }

    /** Dismisses the dialog, which lets go of NetworkService: only the devices screen stays bound and registered. */
    private static void close(MainActivity activity, Class<? extends DialogFragment> dialogClass) {
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialogClass.toString())).dismiss();
        // Dismissal is a transaction on the main looper too, so the counts are read only after
        // idling.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertEquals(1, AndroidHost.networkService.udpRegistryList.size());
    }

    private static int imageOf(View view, int id) {
        // 0 means the image has no resource-backed drawable.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static long setRequests(StandInDevice device) {
        // Counts only SET_REQUEST messages, leaving out every other message type the device
        // received.
        return device.requests.stream().filter(r -> r.optString("MSG_TYPE").equals("SET_REQUEST")).count();
    }

    @Test
    public void switchShowsStateAndTogglesIt() throws Exception {
        try (StandInDevice device = new StandInDevice("dev-1", 0)) {
            MainActivity activity = AndroidHost.start(device);
            View view = open(activity, StandInDevice.SWITCH, SwitchDialogFragment.class);
            // The device's switch starts OFF, shown with the off image.
            assertEquals(R.mipmap.off, imageOf(view, R.id.switch_status));

            view.findViewById(R.id.switch_button).performClick();
            // The image changes only after the device answers, so the test waits for it and then
            // checks that the device itself now holds ON.
            AndroidHost.await(() -> imageOf(view, R.id.switch_status) == R.mipmap.on);
            assertEquals("ON", device.state(StandInDevice.SWITCH));
            close(activity, SwitchDialogFragment.class);
        }
    }

    @Test
    public void timerShowsValueSetsAndResets() throws Exception {
        try (StandInDevice device = new StandInDevice("dev-1", 0)) {
            MainActivity activity = AndroidHost.start(device);
            View view = open(activity, StandInDevice.TIMER, TimerDialogFragment.class);
            TextView value = view.findViewById(R.id.timer_value);
            // An unset timer reads hours:minutes:seconds without zero padding. The status text
            // keeps its trailing space.
            assertEquals("0:0:0", value.getText().toString());
            assertEquals("Timer not set ", ((TextView) view.findViewById(R.id.timer_status)).getText().toString());

            // With all three pickers at zero, Set only shows a toast.
            view.findViewById(R.id.set_timer_button).performClick();
            assertEquals("Please set timer value.", ShadowToast.getTextOfLatestToast());

            ((NumberPicker) view.findViewById(R.id.hour_picker)).setValue(1);
            ((NumberPicker) view.findViewById(R.id.minute_picker)).setValue(5);
            ((NumberPicker) view.findViewById(R.id.second_picker)).setValue(9);
            view.findViewById(R.id.set_timer_button).performClick();
            AndroidHost.await(() -> value.getText().toString().equals("1:5:9"));
            assertEquals("1:5:9", device.state(StandInDevice.TIMER));
            // Exactly one SET: the press with zero values sent none.
            assertEquals(1, setRequests(device));

            // Removing resets both the shown value and the device's stored timer to 0:0:0.
            view.findViewById(R.id.remove_timer_button).performClick();
            AndroidHost.await(() -> value.getText().toString().equals("0:0:0"));
            assertEquals("0:0:0", device.state(StandInDevice.TIMER));
            close(activity, TimerDialogFragment.class);
        }
    }

    @Test
    public void deviceSettingsFillFieldsAndSave() throws Exception {
        try (StandInDevice device = new StandInDevice("dev-1", 0)) {
            MainActivity activity = AndroidHost.start(device);
            View view = open(activity, StandInDevice.SETTINGS, DeviceSettingsFragment.class);
            EditText ssid = view.findViewById(R.id.ssid_edit_text_view);
            // All four fields come filled from the device's stored settings.
            assertEquals("HomeNet", ssid.getText().toString());
            assertEquals("home-pass", ((EditText) view.findViewById(R.id.password_edit_text_view)).getText().toString());
            assertEquals("ap-pass", ((EditText) view.findViewById(R.id.ap_passwd_edit_text_view)).getText().toString());
            assertEquals("dev-1", ((EditText) view.findViewById(R.id.device_id_edit_text_view)).getText().toString());

            // Only the SSID is edited; the other three must go back unchanged.
            ssid.setText("OfficeNet");
            view.findViewById(R.id.save_button).performClick();
            // The device keeps its settings as a JSONObject. The fields map to apSSID, apPasswd,
            // softApPasswd and hostname, and mode is sent as STA.
            AndroidHost.await(() -> ((JSONObject) device.state(StandInDevice.SETTINGS)).optString("apSSID").equals("OfficeNet"));
            JSONObject saved = (JSONObject) device.state(StandInDevice.SETTINGS);
            assertEquals("home-pass", saved.getString("apPasswd"));
            assertEquals("ap-pass", saved.getString("softApPasswd"));
            assertEquals("dev-1", saved.getString("hostname"));
            assertEquals("STA", saved.getString("mode"));
            close(activity, DeviceSettingsFragment.class);
        }
    }

    /** A services reply from a device that discovery didn't find here gives tiles with no address. */
    @Test
    public void settingsOfADeviceNotFoundHereOpenAndWait() throws Exception {
        try (StandInDevice device = new StandInDevice("dev-1", 0)) {
            MainActivity activity = AndroidHost.start(device);
            // Hands the devices screen a UDP notification directly through its messenger, carrying
            // a services reply from remote-1, an id no discovered device has.
            Message reply = Message.obtain(null, NetworkService.ServiceTypes.UDP_DATA_NOTIFICATION.ordinal());
            Bundle data = new Bundle();
            // The payload goes under RECEIVED_DATA, the same key NetworkServiceTest shows
            // NetworkService delivering.
            data.putString("RECEIVED_DATA", DeviceServiceTest.response("SERVICES_REPLY", "remote-1", "Settings", "DEVICE_SETTING", ""));
            reply.setData(data);
            ((LocalDevicesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).myMessenger.send(reply);
            GridView grid = activity.findViewById(R.id.service_grid);
            // Four tiles: dev-1's three plus remote-1's Settings, which the click below reaches at
            // position 3.
            AndroidHost.await(() -> grid.getCount() == 4);

            // A null view is enough here, because the click is given by position.
            grid.performItemClick(null, 3, 0);
            shadowOf(activity.getMainLooper()).idle();
            View view = ((DialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag(DeviceSettingsFragment.class.toString())).getView();
            // With no contact info for remote-1, the dialog opens on its progress layout.
            assertEquals(View.VISIBLE, view.findViewById(R.id.progress_Layout).getVisibility());
        }
    }

    /** The three dialogs' parsers: only a GET or SET response for their device, service and type. */
    @Test
    public void dialogsTakeStateOnlyFromTheirServicesResponse() {
        DeviceSettingsFragment settings = new DeviceSettingsFragment();
        SwitchDialogFragment switchDialog = new SwitchDialogFragment();
        TimerDialogFragment timer = new TimerDialogFragment();
        // Method references let one loop run all three fragments' parsers through the same cases.
        // The fragments are never attached, so parsing needs no view.
        List<Parser> parsers = Arrays.asList(settings::parseDeviceStateFromGetOrSetResponse,
                switchDialog::parseDeviceStateFromGetOrSetResponse, timer::parseDeviceStateFromGetOrSetResponse);
        for (Parser parser : parsers) {
            assertEquals("ON", parser.parse(DeviceServiceTest.response("GET_RESPONSE", "dev-1", "Light", "SWITCH", "ON"), "dev-1", "Light", "SWITCH"));
            assertEquals("ON", parser.parse(DeviceServiceTest.response("SET_RESPONSE", "dev-1", "Light", "SWITCH", "ON"), "dev-1", "Light", "SWITCH"));
            // Each null case changes one thing: the device id, the service name, the service type,
            // the message type, or text that isn't JSON.
            assertNull(parser.parse(DeviceServiceTest.response("GET_RESPONSE", "dev-2", "Light", "SWITCH", "ON"), "dev-1", "Light", "SWITCH"));
            assertNull(parser.parse(DeviceServiceTest.response("GET_RESPONSE", "dev-1", "Fan", "SWITCH", "ON"), "dev-1", "Light", "SWITCH"));
            assertNull(parser.parse(DeviceServiceTest.response("GET_RESPONSE", "dev-1", "Light", "TIMER", "ON"), "dev-1", "Light", "SWITCH"));
            assertNull(parser.parse(DeviceServiceTest.response("SERVICES_REPLY", "dev-1", "Light", "SWITCH", "ON"), "dev-1", "Light", "SWITCH"));
            assertNull(parser.parse("not json", "dev-1", "Light", "SWITCH"));
            // Prepends a Fan entry to SERVICES, so the matching Light entry is second. The parser
            // must therefore search the array, not read only its first entry.
            String second = DeviceServiceTest.response("GET_RESPONSE", "dev-1", "Light", "SWITCH", "ON")
                    .replace("[", "[{\"SERVICE_NAME\":\"Fan\",\"SERVICE_TYPE\":\"SWITCH\",\"SERVICE_STATE\":\"OFF\"},");
            assertEquals("ON", parser.parse(second, "dev-1", "Light", "SWITCH"));
        }
    }

    /**
     * Matches the three parse methods' signature; the state comes back as Object.
     */
    private interface Parser {
        Object parse(String message, String deviceID, String serviceName, String serviceType);
    }
}
