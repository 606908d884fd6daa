/*
 * Tests how DeviceService applies device messages to its state, and the tile a DimmerService fills
 * in. The response helper builds a one-service message of any type, and DialogsTest reuses it.
 */
package com.valralin.abhi.wifiiotdevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valralin.abhi.wifiiotdevices.DeviceServices.DimmerService;
import com.valralin.abhi.wifiiotdevices.DeviceServices.SwitchService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {

    /**
     * Builds {MSG_TYPE, DEVICE_ID, SERVICES:[{SERVICE_NAME, SERVICE_TYPE, SERVICE_STATE}]}.
     * JSONException is checked, so it is rethrown unchecked.
     */
    static String response(String type, String device, String name, String serviceType, Object state) {
        try {
            return new JSONObject().put("MSG_TYPE", type).put("DEVICE_ID", device).put("SERVICES", new JSONArray()
                    .put(new JSONObject().put("SERVICE_NAME", name).put("SERVICE_TYPE", serviceType).put("SERVICE_STATE", state))).toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void updateAppliesOnlyAGetResponseForThisService() {
        DeviceService light = new SwitchService("dev-1", "Light", "SWITCH");
        // Three mismatches, one field each: a SET_RESPONSE, another service name, and another
        // service type. None may touch the state, which stays null until the matching
        // GET_RESPONSE.
        light.update(response("SET_RESPONSE", "dev-1", "Light", "SWITCH", "OFF"));
        light.update(response("GET_RESPONSE", "dev-1", "Fan", "SWITCH", "OFF"));
        light.update(response("GET_RESPONSE", "dev-1", "Light", "TIMER", "OFF"));
        assertNull(light.getServiceState());
        light.update(response("GET_RESPONSE", "dev-1", "Light", "SWITCH", "ON"));
        assertEquals("ON", light.getServiceState());
    }

    @Test
    public void dimmerTileShowsIconAndName() {
        View tile = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.device_layout, null);
        // getView fills an already inflated device_layout tile rather than inflating its own.
        new DimmerService("dev-1", "Fan", "DIMMER").getView(tile);
        assertEquals("Fan", ((TextView) tile.findViewById(R.id.service_description)).getText().toString());
        // getCreatedFromResId reports which drawable resource the image was loaded from, or 0 if
        // none.
        assertEquals(R.drawable.dimmer, shadowOf(((ImageView) tile.findViewById(R.id.grid_image)).getDrawable()).getCreatedFromResId());
    }
}
