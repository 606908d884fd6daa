/*
 * Checks DeviceMessage's JSON handling: parsing a services reply into DeviceService objects, and
 * forming GET and SET requests. For the reply used here, only the SWITCH, TIMER and DEVICE_SETTING
 * entries come back, in reply order. Each carries the device id and the NH_TOPIC value. When the
 * device is in the given list, each also carries that device's NsdServiceInfo.
 */
package com.valralin.abhi.wifiiotdevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.nsd.NsdServiceInfo;

import com.valralin.abhi.wifiiotdevices.DeviceServices.DeviceSettingService;
import com.valralin.abhi.wifiiotdevices.DeviceServices.SwitchService;
import com.valralin.abhi.wifiiotdevices.DeviceServices.TimerService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeviceMessageTest {
    /**
     * The JSON is single-quoted, which org.json's parser accepts. The DIMMER entry is absent from
     * the parsed list, so indexes 0 to 2 in the tests map to Light, Timer and Settings.
     */
    private static final String REPLY = "{'MSG_TYPE':'SERVICES_REPLY','DEVICE_ID':'dev-1','NH_TOPIC':'home/dev-1','SERVICES':["
            + "{'SERVICE_NAME':'Light','SERVICE_TYPE':'SWITCH'},{'SERVICE_NAME':'Fan','SERVICE_TYPE':'DIMMER'},"
            + "{'SERVICE_NAME':'Timer','SERVICE_TYPE':'TIMER'},{'SERVICE_NAME':'Settings','SERVICE_TYPE':'DEVICE_SETTING'}]}";

    @Test
    public void servicesReplyGivesKnownServicesWithTheDevicesContact() {
        Device device = new Device("dev-1");
        // A bare NsdServiceInfo is enough, since only the identity of the object is checked, not
        // its host or port.
        device.setServiceInfo(new NsdServiceInfo());
        ArrayList<Device> devices = new ArrayList<>();
        devices.add(device);

        ArrayList<DeviceService> services = DeviceMessage.parseServicesReply(REPLY, devices);
        assertEquals(3, services.size());
        assertTrue(services.get(0) instanceof SwitchService);
        assertTrue(services.get(1) instanceof TimerService);
        assertTrue(services.get(2) instanceof DeviceSettingService);
        assertEquals("Timer", services.get(1).getServiceName());
        assertEquals("TIMER", services.get(1).getServiceType());
        assertEquals("dev-1", services.get(1).getDeviceID());
        // assertSame rather than assertEquals: the service must hold the device's own
        // NsdServiceInfo object, found by matching DEVICE_ID dev-1 against the device list.
        assertSame(device.getServiceInfo(), services.get(1).getLocalContactInfo());
        assertEquals("home/dev-1", services.get(1).getMqttTopic());
    }

    @Test
    public void servicesReplyForUnfoundDeviceStillGivesServicesAndOtherTypesGiveNull() {
        // With no matching device the services are still built, only without contact info.
        ArrayList<DeviceService> services = DeviceMessage.parseServicesReply(REPLY, new ArrayList<Device>());
        assertEquals(3, services.size());
        assertNull(services.get(0).getLocalContactInfo());

        // A message whose MSG_TYPE isn't SERVICES_REPLY, or text that isn't JSON, gives null
        // rather than an empty list, so callers must check for null.
        assertNull(DeviceMessage.parseServicesReply(REPLY.replace("SERVICES_REPLY", "GET_RESPONSE"), new ArrayList<Device>()));
        assertNull(DeviceMessage.parseServicesReply("not json", new ArrayList<Device>()));
    }

    @Test
    public void requestsNameTheDeviceServiceAndSender() throws Exception {
        JSONObject get = new JSONObject(DeviceMessage.formGetRequest("dev-1", "Light", "SWITCH", "MOBILE"));
        assertEquals("GET_REQUEST", get.getString("MSG_TYPE"));
        assertEquals("dev-1", get.getString("DEVICE_ID"));
        assertEquals("MOBILE", get.getString("FROM_DEVICE"));
        // join("") renders the one-element SERVICES array as the JSON of its single object. This
        // pins the keys, and shows that a GET entry carries name and type but no state.
        assertEquals("{\"SERVICE_NAME\":\"Light\",\"SERVICE_TYPE\":\"SWITCH\"}", get.getJSONArray("SERVICES").join(""));

        // formSetRequest takes a callback that receives the service entry's JSON object to put the
        // state into. put throws the checked JSONException, so it is rethrown as an
        // AssertionError.
        JSONObject set = new JSONObject(DeviceMessage.formSetRequest("dev-1", "Light", "SWITCH", "MOBILE",
                service -> {
                    try {
                        service.put("SERVICE_STATE", "ON");
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }));
        assertEquals("SET_REQUEST", set.getString("MSG_TYPE"));
        assertEquals("dev-1", set.getString("DEVICE_ID"));
        assertEquals("MOBILE", set.getString("FROM_DEVICE"));
        JSONObject service = set.getJSONArray("SERVICES").getJSONObject(0);
        assertEquals("Light", service.getString("SERVICE_NAME"));
        assertEquals("SWITCH", service.getString("SERVICE_TYPE"));
        assertEquals("ON", service.getString("SERVICE_STATE"));
    }
}
